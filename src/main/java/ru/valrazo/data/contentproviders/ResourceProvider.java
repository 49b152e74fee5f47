/*
 * Content provider that answers only file opens. A request for the path /drawable/youtube gets a
 * descriptor onto the bundled youtube drawable, and every other path fails with
 * FileNotFoundException. The query, insert, delete and update methods change nothing and return
 * null or 0.
 */
package ru.valrazo.data.contentproviders;

import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;

import ru.valrazo.R;

/**
 * Serves the image that article HTML embeds as content://ru.valrazo.beta.prefix.res/drawable/youtube
 * (authority declared in the manifest). Nothing else is served.
 */
public class ResourceProvider extends android.content.ContentProvider {

	@Override
	public boolean onCreate() {
		// There is nothing to set up, and returning true reports the provider as loaded.
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		if (!"/drawable/youtube".equals(uri.getPath()))
			throw new FileNotFoundException(uri.toString());
		// PNGs are stored uncompressed in the apk, so the raw descriptor can be opened.
		return getContext().getResources().openRawResourceFd(R.drawable.youtube);
	}

	@Override
	public String getType(Uri uri) {
		// The same type is given for every uri, since only the one PNG is ever opened.
		return "image/png";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
