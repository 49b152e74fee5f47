/*
 * Renders one row of a post list from a database cursor row, as a MyContentRenderer. getView
 * inflates read_post_item when no recycled view is given, sizes the thumbnail square and limits
 * the summary's line count, then calls getHolder and bindView. getHolder stores the row's view
 * references in the view's tag and applies one-time styling, and bindView fills the row from
 * cursor columns. Tinted icons and the thumbnail downloader are built once in the constructor and
 * shared by every row. Each row view also carries an R.id.tag_id tag with the post id it last
 * showed, so text and thumbnail are only refreshed when that id changes.
 */
package ru.valrazo.ui.posts;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Date;

import ru.melvono.common.DateTools;
import ru.melvono.common.UiTools;
import ru.melvono.common.asyncloader.AsyncListHelper;
import ru.melvono.common.asyncloader.DefaultCache;
import ru.melvono.common.content.MyContentRenderer;
import ru.melvono.common.styles.StyleHelper;
import ru.seldalin.widgets.CheckableRelativeLayout;
import ru.seldalin.widgets.CheckableTextView;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.data.StorageTools;
import ru.valrazo.model.LoadStatus;
import ru.valrazo.model.StatusCache;
import ru.valrazo.model.StreamType;

/**
 * Apart from the tags it puts on row views, the only state is the icons and downloader set in the
 * constructor, so recycled rows reuse the same Drawable instances.
 */
public final class PostRowRenderer implements MyContentRenderer<Cursor> {
   private final Activity activity;
   private final Drawable videoIcon;
   private final Drawable audioIcon;
   private final Drawable videoErrorIcon;
   private final Drawable videoDownloadedIcon;
   private final Drawable audioErrorIcon;
   private final Drawable audioDownloadedIcon;
   private final Drawable textErrorIcon;
   private final Drawable textDownloadedIcon;
   private final Drawable imagesErrorIcon;
   private final Drawable imagesDownloadedIcon;
   private final Drawable star;
   /**
    * Loads thumbnails by URL string into row ImageViews; built with a cache of 20 entries and with
    * R.id.tag_progressbar as its view tag id.
    */
   private final AsyncListHelper<String, Bitmap, ImageView> downloader;
   /**
    * Read for its stream type when a holder is first built, and for the list's checked position in
    * getView.
    */
   private final PostsFragment fragment;

   public PostRowRenderer(Activity activity, PostsFragment fragment) {
      this.activity = activity;
      this.fragment = fragment;
      // The thumbSize setting is in dp; it is converted to pixels and truncated to int for the
      // thumbnail handler, the same way getView sizes the image view.
      float thumb = UiTools.dpToPix(ValraZo.getSettings().thumbSize, activity);
      this.downloader = new AsyncListHelper<>(
         new ThumbnailListHandler((int)thumb),
         new DefaultCache<>(20),
         R.id.tag_progressbar
      );
      // existsColor is used only for the not-yet-downloaded audio and video icons, and starColor
      // only for the star.
      int existsColor = activity.getResources().getColor(R.color.color_icoyellow);
      int errorColor = activity.getResources().getColor(R.color.color_icoerror);
      int downloadedColor = activity.getResources().getColor(R.color.color_icogreen);
      int starColor = activity.getResources().getColor(R.color.color_icostar);
      // Each icon is masked with a single color, so one resource yields up to three variants:
      // video, for example, gives downloaded, error and plain icons. Images and text get only
      // downloaded and error variants.
      this.imagesDownloadedIcon = StyleHelper.maskImage0(activity, downloadedColor, R.drawable.fast_image);
      this.imagesErrorIcon = StyleHelper.maskImage0(activity, errorColor, R.drawable.fast_image);
      this.videoDownloadedIcon = StyleHelper.maskImage0(activity, downloadedColor, R.drawable.video);
      this.videoErrorIcon = StyleHelper.maskImage0(activity, errorColor, R.drawable.video);
      this.videoIcon = StyleHelper.maskImage0(activity, existsColor, R.drawable.video);
      this.audioDownloadedIcon = StyleHelper.maskImage0(activity, downloadedColor, R.drawable.music_player);
      this.audioErrorIcon = StyleHelper.maskImage0(activity, errorColor, R.drawable.music_player);
      this.audioIcon = StyleHelper.maskImage0(activity, existsColor, R.drawable.music_player);
      this.textDownloadedIcon = StyleHelper.maskImage0(activity, downloadedColor, R.drawable.file);
      this.textErrorIcon = StyleHelper.maskImage0(activity, errorColor, R.drawable.file);
      this.star = StyleHelper.maskImage0(activity, starColor, R.drawable.star);
   }

   /**
    * Only forwards the flag; how loading reacts to scrolling is up to AsyncListHelper.
    */
   public void setScrolling(boolean scrolling) {
      this.downloader.setScrolling(scrolling);
   }

   /**
    * Builds the Holder only on the first call for a view and keeps it as the view's plain tag.
    * Later calls on a recycled view return it unchanged, so the font sizes, visibilities and icons
    * below are applied once per view and don't follow later settings changes. Any non-null tag
    * must already be a Holder, or the cast fails.
    */
   private Holder getHolder(View convertView) {
      Object tag = convertView.getTag();
      if(tag == null) {
         // The argument order must match the Holder constructor. The favorite view is passed as a
         // View and cast there.
         tag = new Holder(
            convertView.findViewById(R.id.readPostTitle), 
            convertView.findViewById(R.id.favorite),
            convertView.findViewById(R.id.readPostSummary),
            convertView.findViewById(R.id.textDownloaded),
            convertView.findViewById(R.id.textError),
            convertView.findViewById(R.id.imageDownloaded),
            convertView.findViewById(R.id.imageError),
            convertView.findViewById(R.id.musicNotDownloaded),
            convertView.findViewById(R.id.videoNotDownloaded),
            convertView.findViewById(R.id.musicDownloaded),
            convertView.findViewById(R.id.videoDownloaded),
            convertView.findViewById(R.id.musicError),
            convertView.findViewById(R.id.videoError),
            convertView.findViewById(R.id.readPostDate),
            convertView.findViewById(R.id.readPostImg),
            convertView.findViewById(R.id.readPostFeedTitle),
            convertView.findViewById(R.id.listProgressBar),
            convertView.findViewById(R.id.horizontalList)
         );
         convertView.setTag(tag);
         // Sizes are relative to postsFontSize: with 16, the title is 16 dip, date and feed are 14
         // and the summary is 13.
         if (((Holder) tag).summaryView != null)
            ((Holder) tag).summaryView.setTextSize(
               TypedValue.COMPLEX_UNIT_DIP, ValraZo.getSettings().postsFontSize - 3);
         if (((Holder) tag).titleView != null)
            ((Holder) tag).titleView.setTextSize(
               TypedValue.COMPLEX_UNIT_DIP, ValraZo.getSettings().postsFontSize);
         if (((Holder) tag).dateView != null)
            ((Holder) tag).dateView.setTextSize(
               TypedValue.COMPLEX_UNIT_DIP, ValraZo.getSettings().postsFontSize - 2);
         if (((Holder) tag).feedView != null) {
            ((Holder) tag).feedView.setTextSize(
               TypedValue.COMPLEX_UNIT_DIP, ValraZo.getSettings().postsFontSize - 2);
            // The feed name shows only for CAT or ALL streams. INVISIBLE keeps its space in the
            // layout, unlike GONE. The stream type is read only once, when the holder is built.
            if(fragment.getStream().type == StreamType.CAT ||
               fragment.getStream().type == StreamType.ALL)
               ((Holder) tag).feedView.setVisibility(View.VISIBLE);
            else
               ((Holder) tag).feedView.setVisibility(View.INVISIBLE);
         }
         ((Holder) tag).star.setImageDrawable(star);
         // These views are hidden once here. bindView checks postSummary again before showing the
         // summary, so it stays hidden while that setting is off.
         if (!ValraZo.getSettings().postThumb)
            ((Holder) tag).img.setVisibility(View.GONE);
         if (!ValraZo.getSettings().postSummary)
            ((Holder) tag).summaryView.setVisibility(View.GONE);
         ((Holder) tag).audioD.setImageDrawable(audioDownloadedIcon);
         ((Holder) tag).audioE.setImageDrawable(audioErrorIcon);
         ((Holder) tag).audio.setImageDrawable(audioIcon);
         ((Holder) tag).video.setImageDrawable(videoIcon);
         ((Holder) tag).videoD.setImageDrawable(videoDownloadedIcon);
         ((Holder) tag).videoE.setImageDrawable(videoErrorIcon);
         ((Holder) tag).imagesE.setImageDrawable(imagesErrorIcon);
         ((Holder) tag).images.setImageDrawable(imagesDownloadedIcon);
         ((Holder) tag).download.setImageDrawable(textDownloadedIcon);
         ((Holder) tag).downloadE.setImageDrawable(textErrorIcon);
      }
      return (Holder) tag;
   }
   
   /**
    * The cursor must be positioned on the row to show. The columns used are: 0 id, 1 via, 2 feed
    * title, 3 post title, 4 read flags, 5 images status, 6 content status, 7 enclosure type, 8
    * enclosure status, 9 starred flags, 10 image, 11 summary, 12 published time, 13 thumbnail
    * cached. selected drives the checked state of the text views.
    */
   public void bindView(Holder holder, View view, Context context, Cursor cursor, boolean selected) {
      // A null cursor turns the row into a loading placeholder, with content hidden and the
      // progress bar shown.
      if(cursor == null) {
         holder.horiz.setVisibility(View.GONE);
         holder.titleView.setVisibility(View.GONE);
         holder.img.setVisibility(View.GONE);
         holder.summaryView.setVisibility(View.GONE);
         holder.progress.setVisibility(View.VISIBLE);
         // Forgetting the id makes the next bind restore the summary and thumbnail, even for the
         // same post.
         view.setTag(R.id.tag_id, null);
      } else {
         holder.horiz.setVisibility(View.VISIBLE);
         holder.titleView.setVisibility(View.VISIBLE);
         holder.progress.setVisibility(View.GONE);
         // The id this view showed last, set further down. In prevId != id, prevId is unboxed, so
         // the values are compared, not object references.
         Long prevId = (Long)view.getTag(R.id.tag_id);
         long id = cursor.getLong(0);
         int starredStatus = cursor.getInt(9);
         int readStatus = cursor.getInt(4);
         // A non-null cached status wins over the cursor. Otherwise only bit value 2 counts: a
         // flags value of 3 means read or starred, and 1 means not.
         Boolean cachedRead = StatusCache.getCached(id, PostStatus.READ);
         Boolean cachedStarred = StatusCache.getCached(id, PostStatus.STARRED);
         boolean realRead;
         if(cachedRead != null)
            realRead = cachedRead;
         else
            realRead = (readStatus & 2) == 2;
         boolean realStarred;
         if(cachedStarred != null)
            realStarred = cachedStarred;
         else
            realStarred = (starredStatus & 2) == 2;
         // The row's root view must be a CheckableRelativeLayout, or this cast fails.
         CheckableRelativeLayout crl = (CheckableRelativeLayout) view;
         crl.setRead(realRead);
         holder.titleView.setRead(realRead);
         holder.titleView.setChecked(selected);
         // Bold is used only when boldUnread is on and the post is unread.
         holder.titleView.setTypeface(
            ValraZo.getSettings().boldUnread && !realRead ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
         // Read state, selection, star and status icons are updated on every bind, even for the
         // same id, since these can change while the post stays the same.
         holder.feedView.setChecked(selected);
         holder.dateView.setChecked(selected);
         holder.summaryView.setRead(realRead);
         holder.summaryView.setChecked(selected);
         if(realStarred)
            holder.star.setVisibility(View.VISIBLE);
         else
            holder.star.setVisibility(View.GONE);
         // NONE hides both icons. ERROR or RELOAD shows the error icon, and any other status shows
         // the downloaded icon.
         LoadStatus contentStatus = LoadStatus.fromSql(cursor.getInt(6));
         int enclosureTypeI = cursor.getInt(7);
         LoadStatus enclosureStatus = LoadStatus.fromSql(cursor.getInt(8));
         if(contentStatus == LoadStatus.NONE) {
            holder.download.setVisibility(View.GONE);
            holder.downloadE.setVisibility(View.GONE);
         } else if(contentStatus == LoadStatus.ERROR || contentStatus == LoadStatus.RELOAD) {
            holder.download.setVisibility(View.GONE);
            holder.downloadE.setVisibility(View.VISIBLE);
         } else {
            holder.download.setVisibility(View.VISIBLE);
            holder.downloadE.setVisibility(View.GONE);
         }
         // Type 0 means no enclosure, 1 is video, and any other value is treated as audio. Within
         // a type, OK shows the downloaded icon, NONE the plain icon and any other status the
         // error icon, with the other five views hidden. For example, type 2 with ERROR leaves
         // only audioE visible.
         if(enclosureTypeI == 0) {
            holder.audio.setVisibility(View.GONE);
            holder.video.setVisibility(View.GONE);
            holder.audioD.setVisibility(View.GONE);
            holder.videoD.setVisibility(View.GONE);
            holder.audioE.setVisibility(View.GONE);
            holder.videoE.setVisibility(View.GONE);
         } else if(enclosureTypeI == 1) { // Video
            if(enclosureStatus == LoadStatus.OK) {
               holder.audioD.setVisibility(View.GONE);
               holder.videoD.setVisibility(View.VISIBLE);
               holder.audio.setVisibility(View.GONE);
               holder.video.setVisibility(View.GONE);
               holder.audioE.setVisibility(View.GONE);
               holder.videoE.setVisibility(View.GONE);
            } else if(enclosureStatus == LoadStatus.NONE) {
               holder.audioD.setVisibility(View.GONE);
               holder.videoD.setVisibility(View.GONE);
               holder.audio.setVisibility(View.GONE);
               holder.video.setVisibility(View.VISIBLE);
               holder.audioE.setVisibility(View.GONE);
               holder.videoE.setVisibility(View.GONE);
            } else {
               holder.audioD.setVisibility(View.GONE);
               holder.videoD.setVisibility(View.GONE);
               holder.audio.setVisibility(View.GONE);
               holder.video.setVisibility(View.GONE);
               holder.audioE.setVisibility(View.GONE);
               holder.videoE.setVisibility(View.VISIBLE);
            }
         } else {
            if(enclosureStatus == LoadStatus.OK) {
               holder.audioD.setVisibility(View.VISIBLE);
               holder.videoD.setVisibility(View.GONE);
               holder.audio.setVisibility(View.GONE);
               holder.video.setVisibility(View.GONE);
               holder.audioE.setVisibility(View.GONE);
               holder.videoE.setVisibility(View.GONE);
            } else if(enclosureStatus == LoadStatus.NONE) {
               holder.audio.setVisibility(View.VISIBLE);
               holder.video.setVisibility(View.GONE);
               holder.audioD.setVisibility(View.GONE);
               holder.videoD.setVisibility(View.GONE);
               holder.audioE.setVisibility(View.GONE);
               holder.videoE.setVisibility(View.GONE);
            } else {
               holder.audio.setVisibility(View.GONE);
               holder.video.setVisibility(View.GONE);
               holder.audioD.setVisibility(View.GONE);
               holder.videoD.setVisibility(View.GONE);
               holder.audioE.setVisibility(View.VISIBLE);
               holder.videoE.setVisibility(View.GONE);
            }
         }
         // Text, date, the images icon and the thumbnail are set only when the view shows a
         // different post than last time, or after a placeholder cleared the tag. Rebinding the
         // same post doesn't call downloader.download again.
         if(prevId == null || prevId != id) {
            view.setTag(R.id.tag_id, id);
            String via = cursor.getString(1);
            String feedTitle = cursor.getString(2);
            String postTitle = cursor.getString(3);
            String summary = cursor.getString(11);
            long publishedDate = cursor.getLong(12);
            int thumbnailCached = cursor.getInt(13);
            LoadStatus imagesStatus = LoadStatus.fromSql(cursor.getInt(5));
            String image = cursor.getString(10);
            if(holder.summaryView != null) {
               // The summary is shown only if it is non-null and the setting is on. A null summary
               // clears the text, so a recycled row doesn't keep the previous post's summary.
               if(summary != null && ValraZo.getSettings().postSummary)
                  holder.summaryView.setVisibility(View.VISIBLE);
               else
                  holder.summaryView.setVisibility(View.GONE);
               if (summary != null)
                  holder.summaryView.setText(summary);
               else
                  holder.summaryView.setText("");
            }
            // For example, feed "News" with via "Site" gives "News, Site", and a null via gives
            // just "News".
            holder.feedView.setText(feedTitle + (via != null ? ", " + via : ""));
            holder.titleView.setText(postTitle);
            // The Date constructor treats the column value as epoch milliseconds.
            holder.dateView.setText(DateTools.formatDate(new Date(publishedDate), context));
            // Uses the same mapping as the content status: NONE hides both icons, ERROR or RELOAD
            // shows the error icon, and anything else shows the downloaded icon.
            if(imagesStatus == LoadStatus.NONE) {
               holder.images.setVisibility(View.GONE);
               holder.imagesE.setVisibility(View.GONE);
            } else if(imagesStatus == LoadStatus.ERROR || imagesStatus == LoadStatus.RELOAD) {
               holder.images.setVisibility(View.GONE);
               holder.imagesE.setVisibility(View.VISIBLE);
            } else {
               holder.images.setVisibility(View.VISIBLE);
               holder.imagesE.setVisibility(View.GONE);
            }
            // When images are downloaded (OK), the URL is a local path: the post's folder plus a
            // file name derived from the image column. If building that path throws, url becomes
            // null. Otherwise the image column value is used as is.
            if(ValraZo.getSettings().postThumb && holder.img != null) {
               String url = null;
               if(ValraZo.getSettings().postThumb) {
                  if(imagesStatus == LoadStatus.OK) {
                     try {
                        url =
                           StorageTools.getPostSdFolder(id) + "/"
                              + StorageTools.getFileName(image, 3);
                     }
                     catch(Exception e) {
                        url = null;
                     }
                  } else if(thumbnailCached != 0)
                     url = image;
                  else
                     url = image;
               }
               downloader.download(url, id, holder.img);
            }
         }
      }
   }
   
   @Override
   public View getView(Context context, int pos, Cursor cursor, View convertView, boolean wasMoved) {
      // The setup below runs only for freshly inflated views. Recycled views keep the size and
      // line limit set when they were created.
      if (convertView == null) {
         convertView = View.inflate(context, R.layout.read_post_item, null);
         View img = convertView.findViewById(R.id.readPostImg);
         ViewGroup.LayoutParams lp = img.getLayoutParams();
         int val = (int) UiTools.dpToPix(ValraZo.getSettings().thumbSize, context);
         int dp15px = (int) UiTools.dpToPix(15, context);
         lp.width = val;
         lp.height = val;
         img.setLayoutParams(lp);
         CheckableTextView summary = convertView.findViewById(R.id.readPostSummary);
         // Integer division ties the summary's height to the thumbnail's. If the thumbnail is 120
         // px and 15 dp is 30 px, the summary gets 120 / 30 + 1 = 5 lines.
         summary.setMaxLines(val / dp15px + 1);
      }
      Holder holder = getHolder(convertView);
      // The row counts as selected when its position is the list's checked item. The activity, not
      // the context argument, is passed on to bindView.
      bindView(holder, convertView, this.activity, cursor, fragment.getListView().getCheckedItemPosition() == pos);
      return convertView;
   }

   /**
    * View references for one row, looked up once per inflated view. Only summaryView, titleView,
    * dateView, feedView and img are null-checked before use. In bindView, feedView and dateView are
    * used without checks.
    */
   private static class Holder {
      final CheckableTextView titleView;

      /**
       * Received as a View and cast in the constructor, so the favorite view must be an ImageView.
       */
      final ImageView star;

      final CheckableTextView summaryView;

      /**
       * download and downloadE show the downloaded or error state of the post's content.
       */
      final ImageView download;

      final ImageView downloadE;

      /**
       * images and imagesE show the downloaded or error state of the post's images.
       */
      final ImageView images;

      final ImageView imagesE;

      /**
       * The six enclosure views (plain, D for downloaded and E for error, for audio and video) are
       * switched together in bindView so that at most one is visible.
       */
      final ImageView audio;

      final ImageView video;

      final ImageView audioD;

      final ImageView videoD;

      final ImageView audioE;

      final ImageView videoE;

      final CheckableTextView dateView;

      final ImageView img;

      final CheckableTextView feedView;

      /**
       * Visible only for placeholder rows bound with a null cursor.
       */
      final View progress;

      /**
       * Hidden for placeholder rows together with the title, thumbnail and summary, and shown
       * again for real rows.
       */
      final View horiz;

      private Holder(
         CheckableTextView titleView, View star, CheckableTextView summaryView, ImageView download, ImageView downloadE,
         ImageView images, ImageView imagesE, ImageView audio, ImageView video, ImageView audioD,
         ImageView videoD, ImageView audioE, ImageView videoE, CheckableTextView dateView, ImageView img,
         CheckableTextView feedView, View progress, View horiz) {
         this.titleView = titleView;
         this.star = (ImageView) star;
         this.summaryView = summaryView;
         this.download = download;
         this.downloadE = downloadE;
         this.images = images;
         this.imagesE = imagesE;
         this.audio = audio;
         this.video = video;
         this.audioD = audioD;
         this.videoD = videoD;
         this.audioE = audioE;
         this.videoE = videoE;
         this.dateView = dateView;
         this.img = img;
         this.feedView = feedView;
         this.progress = progress;
         this.horiz = horiz;
      }
   }
}
