create table account (
  _id integer primary key autoincrement,
  label text,
  source integer not null default 0,
  selected integer not null default 0,
  last_updated integer default 0,
  unread_server integer default 0,
  unread_local integer default 0,
  auth text,
  unread_cached integer,
  last_unread_crawl integer,
  access_token text,
  account_type text,
  user_id text,
  refresh_token text,
  url text
);

create table id_gen (
  _id integer primary key autoincrement,
  temp integer
);

create table feed (
  _id integer primary key,
  account_id integer not null,
  feed_id text not null,
  title text,
  base_link text,
  sortid integer not null default 0,
  updated integer not null default 0,
  broadcast integer,
  unread_server integer default 0,
  unread_local integer default 0,
  first_item_msec integer,
  custom_settings integer not null default 0,
  view_open text default 'RSS',
  open_cached integer default 1,
  load_content text default 'NEVER',
  load_images integer default 0,
  load_audio integer default 0,
  load_video integer default 0,
  mobilizer text,
  unread_cached integer,
  ignore int not null default 0
);
create unique index feed_account_feed_id on feed (account_id, feed_id);

create table cat (
  _id integer primary key,
  account_id integer not null,
  cat_id text not null,
  label text,
  sortid integer not null default 0,
  updated integer not null default 0,
  unread_server integer default 0,
  unread_local integer default 0,
  feed_count integer not null default 0,
  unread_cached integer
);
create unique index cat_account_cat_id on cat (account_id, cat_id);

create table feed_cat (
  feed_id integer not null,
  cat_id integer not null,
  sortid integer not null default 0,
  updated integer not null default 0,
  primary key (feed_id, cat_id)
);
create index feed_cat_cat on feed_cat (cat_id);

create table post (
  _id integer primary key autoincrement,
  feed_id integer not null,
  google_id text not null,
  title text,
  published integer,
  updated integer,
  link text,
  summary text,
  author text,
  crawl integer,
  read_status integer not null default 0,
  starred_status integer not null default 0,
  images_loaded integer not null default 0,
  via text,
  liking_users integer default 0,
  continuation text,
  actual integer,
  enclosure_link text,
  enclosure_type integer not null default 0,
  enclosure_type_s text,
  content_loaded integer not null default 0,
  enclosure_loaded integer not null default 0,
  image text,
  thumbnail_cached integer not null default 0
);
create unique index post_feed_google on post (feed_id, google_id);
create index post_crawl on post (crawl);

create table post_cat (
  post_id integer not null,
  cat_id integer not null,
  crawl integer,
  state integer not null default 0,
  primary key (post_id, cat_id)
);
create index post_cat_cat on post_cat (cat_id);

create table inter (
  _id integer primary key autoincrement,
  account_id integer not null,
  stream_type integer not null,
  stream_id integer not null,
  unread integer not null default 0,
  new_to_old integer not null default 0,
  continuation text
);
create unique index inter_stream on inter (account_id, stream_type, stream_id, unread, new_to_old);

create table status_cache (
  post_id integer,
  add_state text,
  del_state text,
  has_status integer,
  primary key(post_id, add_state, del_state)
);

create view feed_lenta as
select p._id _id,
      p.feed_id feed_id,
      0 cat_id,
      p.google_id google_id,
      p.title title,
      p.published published,
      p.updated updated,
      p.link link,
      p.summary summary,
      p.author author,
      p.crawl crawl,
      p.read_status read_status,
      p.starred_status starred_status,
      p.images_loaded images_loaded,
      p.via via,
      p.liking_users liking_users,
      p.continuation continuation,
      p.actual actual,
      p.enclosure_link enclosure_link,
      p.enclosure_type enclosure_type,
      p.enclosure_type_s enclosure_type_s,
      p.content_loaded content_loaded,
      p.enclosure_loaded enclosure_loaded,
      p.image image,
      f.title feed_title,
      f.open_cached open_cached,
      f.load_content load_content,
      f.load_audio load_audio,
      f.load_video load_video,
      f.view_open view_open,
      f.account_id account_id,
      f.custom_settings custom_settings,
      f.mobilizer mobilizer,
      p.thumbnail_cached thumbnail_cached
  from post p
  left outer join feed f on f._id = p.feed_id;

create view cat_lenta as
select p._id _id,
      p.feed_id feed_id,
      pc.cat_id cat_id,
      p.google_id google_id,
      p.title title,
      p.published published,
      p.updated updated,
      p.link link,
      p.summary summary,
      p.author author,
      pc.crawl crawl,
      p.read_status read_status,
      p.starred_status starred_status,
      p.images_loaded images_loaded,
      p.via via,
      p.liking_users liking_users,
      p.continuation continuation,
      p.actual actual,
      p.enclosure_link enclosure_link,
      p.enclosure_type enclosure_type,
      p.enclosure_type_s enclosure_type_s,
      p.content_loaded content_loaded,
      p.enclosure_loaded enclosure_loaded,
      p.image image,
      f.title feed_title,
      f.open_cached open_cached,
      f.load_content load_content,
      f.load_audio load_audio,
      f.load_video load_video,
      f.view_open view_open,
      f.account_id account_id,
      f.custom_settings custom_settings,
      f.mobilizer mobilizer,
      p.thumbnail_cached thumbnail_cached
  from post_cat pc, post p, feed f
  where f._id = p.feed_id and pc.post_id = p._id and pc.state <> 2;

create view root_feed_item as
  select
          0   _id,
          _id account_id,
          'all' str_id,
          'all' label,
          'ALL' type,
          null base_link,
          unread_local,
          unread_cached,
          0 feed_count,
          -1000 sortid
  from account
  union all
  select  _id,
          account_id,
          cat_id str_id,
          label,
          'CAT' type,
          null base_link,
          unread_local,
          unread_cached,
          feed_count,
          sortid
  from cat
  union all
  select  _id,
          account_id,
          feed_id str_id,
          title label,
          'FEED' type,
          base_link,
          unread_local,
          unread_cached,
          0 feed_count,
          sortid
  from feed
  where (broadcast is null or broadcast = 0)
    and not exists(select 1 from feed_cat where feed_id = _id);

create view feed_item as
select f._id _id,
       f.account_id account_id,
       f.feed_id str_id,
       f.title label,
       'feed' type,
       f.unread_local unread_local,
       f.unread_cached unread_cached,
       f.base_link base_link,
       0 feed_count,
       f.sortid sortid,
       fc.cat_id cat_id
  from feed_cat fc
  left outer join feed f
    on fc.feed_id = f._id;
