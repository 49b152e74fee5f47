/*
 * Hosts a PostsFragment that lists the posts of the stream passed in the starting intent. It opens
 * the post screen for a chosen item and passes the returned position to the fragment. A receiver
 * registered on the application context finishes the activity on the go-to-start broadcast and is
 * unregistered in onDestroy. A static flag tracks whether an instance is resumed, and the fragment
 * may go to feeds only while that flag is set.
 */
package ru.valrazo.ui.posts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

import ru.melvono.common.logs.Logs;
import ru.qualatix.myreader.feeds.FeedsActivity;
import ru.valrazo.Init;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.ui.AppActivity;
import ru.valrazo.ui.feeds.FeedListActivity;

/**
 *
 * Container for feed items
 *
 */
public final class PostListActivity extends AppActivity implements PostsFragment.HostActivity
{

    private PostsFragment fragment;

	public PostListActivity()
	{
		super(true, true);
	}

    /**
     * This field is static, so it is shared by every instance; it is true from onPostResume until
     * onPause.
     */
    private static boolean active;
    public static boolean isActive()
    {
        return active;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        active = false;
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        active = true;
    }

    @Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Logs.d("AppActivity", "onCreate()");

		// The receiver is registered on the application context, so the unregister in onDestroy
		// must balance it. This action string must match the one checked in onReceive.
		ValraZo.getCtx().registerReceiver(receiver, new IntentFilter("ru.valrazo.beta.prefix.GotoStart"));

		final StreamInfo stream = (StreamInfo) getIntent().getSerializableExtra("stream");

		setContentView(R.layout.activity_post_list);

		// The fragment comes from the layout, so setContentView must run before this lookup.
		fragment = (PostsFragment) getSupportFragmentManager().findFragmentById(R.id.posts_fragment);

		fragment.show(stream, getIntent().getStringExtra("parentTitle"),
                getBooleanExtra("showAll"), getBooleanExtra("newToOld"), true);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Logs.d("AppActivity", "onResume()");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		ValraZo.getCtx().unregisterReceiver(receiver);
	}

    /**
     * BroadcastReceiver that closes the activity on the go-to-start broadcast
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if (intent.getAction().equals("ru.valrazo.beta.prefix.GotoStart"))
            {
                PostListActivity.this.finish();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean consumed;

        switch (item.getItemId())
        {

        case android.R.id.home:
            // getCallingActivity is non-null only when this screen was started for a result. When
            // the caller was FeedListActivity the activity just finishes; otherwise the feed list
            // is started fresh.
            if (getCallingActivity() != null && FeedListActivity.class.getName().equals(getCallingActivity().getClassName()))
            {
                finish();
            }
            else
            {
                finish();

                startActivity(new Intent(this, FeedListActivity.class));
            }
            consumed = true;
            break;

        default:
            consumed = super.onOptionsItemSelected(item);
            break;

        }

        return consumed;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Temporary account data is saved on every stop unless savingState marks a state save in
        // progress.
        if (!savingState)
        {
            AsyncTools.saveTemporary(Init.get().account);
        }
    }

    @Override
    public void showPost( StreamInfo stream, int position, long id )
    {
        final Intent intent = new Intent(this, FeedsActivity.getPostActivityClass());
        intent.putExtra("stream", stream);
        intent.putExtra("pos", position);
        intent.putExtra("postId", id);
        intent.putExtra("parentTitle", getIntent().getStringExtra("parentTitle"));
        // showAll and newToOld are copied only when present, so the post screen sees the same set
        // or absent extras as this one.
        if (getIntent().hasExtra("showAll"))
            intent.putExtra("showAll", getIntent().getBooleanExtra("showAll", false));
        if (getIntent().hasExtra("newToOld"))
            intent.putExtra("newToOld", getIntent().getBooleanExtra("newToOld", false));
        startActivityForResult(intent, 1000);
    }

    @Override
    public void setTitle( String title )
    {
        super.setTitle(title);
    }

    @Override
    public void gotoFeeds()
    {
        finish();
    }

    @Override
    public boolean canGotoFeeds()
    {
        return isActive();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the post screen arrive with request code 1000; the returned position, 0
        // when the extra is missing, is passed to the fragment.
        if (requestCode == 1000 && data != null)
            fragment.checkItemVisible(data.getIntExtra("pos", 0));
    }
}
