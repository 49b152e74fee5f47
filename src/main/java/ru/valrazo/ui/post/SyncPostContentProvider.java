/*
 * Supplies the query description for loading one stream's posts on the post screen. It reuses
 * SyncContentProvider with a post-item URI, an optional unread filter and an ordering chosen by
 * newToOld.
 */
package ru.valrazo.ui.post;

import android.content.Context;

import ru.melvono.common.lists.ContentDescriptor;
import ru.valrazo.data.Queries;
import ru.valrazo.data.contentproviders.ContentProvider;
import ru.valrazo.data.dao.NewSyncDao;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.ui.posts.SyncContentProvider;

public final class SyncPostContentProvider extends SyncContentProvider {
	@Override
	protected boolean refreshOnStatusRefresh() {
		return false;
	}

	public SyncPostContentProvider(Context ctx, StreamInfo info,
								   boolean newToOld, boolean loadFullItems) {
		// The final argument given to the base class is always false here.
		super(ctx, info, newToOld, loadFullItems, false);
	}

	@Override
	protected ContentDescriptor getDescriptor(StreamInfo info, boolean newToOld) {
		// The URI path is accountId, stream type name, stream id; account 3, type T, id 42 gives
		// .../3/T/42. Only an unread stream adds the filter read_status < 2; otherwise there is no
		// selection.
		return new ContentDescriptor(ContentProvider.CONTENT_URI_POST_ITEM.buildUpon()
				.appendPath(Long.toString(info.accountId)).appendPath(info.type.name()).appendPath(Long.toString(info.id)).build(),
				ContentProvider.CONTENT_URI_POST_ITEM,
				Queries.PostSimpleQuery.PROJECTION,
				info.unread ? "read_status < 2" : null,
				null,
				NewSyncDao.getOrderByString(newToOld));
	}
}
