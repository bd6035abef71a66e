/*
 * Shows one news item with a bottom row of action icons (like, confirm or register, discussion
 * board) and keeps those icons in step with like and confirm answers that arrive as local
 * broadcasts. initSkittles builds the icons from the current mNews and mIsNormalNews, so both must
 * be set before it runs. Clicks go through OnSkittleClickListener to NewsManager send calls, the
 * board screen or a confirm dialog. While the screen is resumed, two receivers call back
 * handleNewsLiked and handleNewsConfirm, which reload the news from DbManager by topic and recolor
 * the matching icon. The topic string is the key shared by saved state, the activity result,
 * database lookups and broadcast matching.
 */
package team.uplink.app.ui.controller.activities.news;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.GsonBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.mqtt.bcreceiver.news.NewsConfirmReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsLikedReceiver;
import team.uplink.app.mqtt.handler.news.NewsConfirmHandler;
import team.uplink.app.mqtt.handler.news.NewsLikedHandler;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

/**
 * Abstract base for news screens; it implements both handler interfaces so the receivers bound in
 * onResume can call back into it.
 */
public abstract class BaseNewsActivity extends BaseActivity implements NewsLikedHandler, NewsConfirmHandler {



    /**
     * onClick casts the clicked view's tag to int and compares it with these values, and the same
     * values pick the icon passed to setCustomColors and animateSkittle.
     */
    private static final int SKITTLE_LIKE_INDEX = 0;
    private static final int SKITTLE_CONFIRM_INDEX = 1;
    private static final int SKITTLE_CHAT_INDEX = 2;

    BottomSkittlesView mSkittlesView;
    /**
     * When null, initSkittles hides the icon row and the broadcast handlers ignore every update.
     */
    News mNews;
    /**
     * When false, no like icon is shown and the board screen receives the whole news as JSON
     * instead of only its topic.
     */
    boolean mIsNormalNews = true;

    /**
     * Non-null only between onResume and onPause; a new instance is created on each resume.
     */
    private NewsLikedReceiver mNewsLikedReceiver;
    private NewsConfirmReceiver mNewsConfirmReceiver;

	/*
     * Overrides
	 */

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Clears the notification posted under id 2 each time the screen comes to the front.
        NotificationManagerCompat.from( MyApplication.getContext() ).cancel( 2 );

        // Updates are received only while the screen is resumed, because onPause removes both
        // receivers again.
        bindNewsLikedReceiver();
        bindNewsConfirmReceiver();
    }

    @Override
    protected void onPause()
    {
        // Receivers are detached before the superclass pause, so no handler call reaches the
        // screen once it is paused.
        unbindNewsLikedReceiver();
        unbindNewsConfirmReceiver();
        super.onPause();
    }


    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Only the topic is saved; the news itself is looked up again on restore.
        if( mNews != null )
            outState.putString( "topic", mNews.getTopic() );
    }

    @Override
    public void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
        String topic = savedInstanceState.getString( "topic" );
        // mNews is replaced by the copy the database holds for the saved topic.
        mNews = DbManager.getInstance().getNewsWithTopic( topic );
    }

    /*
     * Own
     */

    void initSkittles()
    {
        mSkittlesView = findViewById( R.id.news_item_skittles_view );

        // With no news there is nothing to act on, so the row is hidden and no listener or icons
        // are added.
        if( mNews == null )
        {
            mSkittlesView.setVisibility( View.GONE );
            return;
        } else
        {
            mSkittlesView.setVisibility( View.VISIBLE );
        }

        mSkittlesView.setSkittlesOnStartVisible( true );
        mSkittlesView.addOnClickListener( new OnSkittleClickListener() );

        // The like icon is colored accent when the news is liked and grey otherwise.
        if( mIsNormalNews )
        {
            if( mNews.isLike() )
            {
                mSkittlesView.addSkittleView( new BottomSkittlesItem( this, CommunityMaterial.Icon2.cmd_thumb_up, R.color.white, R.color.accent, SKITTLE_LIKE_INDEX ) );
            } else
            {
                mSkittlesView.addSkittleView( new BottomSkittlesItem( this, CommunityMaterial.Icon2.cmd_thumb_up, R.color.white, R.color.grey, SKITTLE_LIKE_INDEX ) );
            }
        }

        // NONE adds no confirm icon; CONFIRM and REGISTER add one, accent when confirmed and grey
        // otherwise, and only an unconfirmed CONFIRM icon blinks.
        switch( mNews.getConfirmationType() )
        {
            case NONE:
                break;
            case CONFIRM:
                if( mNews.isConfirmed() )
                {
                    mSkittlesView.addSkittleView( new BottomSkittlesItem( this, CommunityMaterial.Icon.cmd_check, R.color.white, R.color.accent, SKITTLE_CONFIRM_INDEX ) );
                } else
                {
                    mSkittlesView.addSkittleView( new BottomSkittlesItem( this, CommunityMaterial.Icon.cmd_check, R.color.white, R.color.grey, SKITTLE_CONFIRM_INDEX ) );
                    mSkittlesView.animateSkittle( SKITTLE_CONFIRM_INDEX, AnimationUtils.loadAnimation( MyApplication.getContext(), R.anim.blink ) );
                }
                break;
            case REGISTER:
                if( mNews.isConfirmed() )
                {
                    mSkittlesView.addSkittleView( new BottomSkittlesItem( this, CommunityMaterial.Icon.cmd_check, R.color.white, R.color.accent, SKITTLE_CONFIRM_INDEX ) );
                } else
                {
                    mSkittlesView.addSkittleView( new BottomSkittlesItem( this, CommunityMaterial.Icon.cmd_check, R.color.white, R.color.grey, SKITTLE_CONFIRM_INDEX ) );
                }
                break;
        }

        // The board icon is added only while the news board is active.
        if( mNews.isBoardActive() )
        {
            mSkittlesView.addSkittleView( new BottomSkittlesItem( this, FontAwesome.Icon.faw_comments, R.color.white, R.color.accent, SKITTLE_CHAT_INDEX ) );
        }
    }


    /*
     * Overrides
     */

    @Override
    public void onBackPressed()
    {
        // The caller receives RESULT_OK with the topic as an extra, or with no extra when there is
        // no news.
        Intent i = new Intent();
        if( mNews != null )
            i.putExtra( "topic", mNews.getTopic() );

        setResult( RESULT_OK, i );
        // The activity is finished directly instead of through the default back handling.
        super.finish();
    }

    /**
     * Inner class so clicks can read the enclosing screen's current mNews.
     */
    public class OnSkittleClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            int i = ( int ) view.getTag();
            switch( i )
            {
                case SKITTLE_LIKE_INDEX:
                    // Sends the opposite of the current like state, e.g. a liked news sends false;
                    // mNews is not changed here, and the icon is recolored only when
                    // handleNewsLiked receives the answer.
                    if( mNews.isLike() )
                        NewsManager.sendNewsLike( null, mNews.getTopic(), false );
                    else
                        NewsManager.sendNewsLike( null, mNews.getTopic(), true );
                    break;
                case SKITTLE_CONFIRM_INDEX:
                    // Only CONFIRM and REGISTER open the dialog; other types ignore the click.
                    switch( mNews.getConfirmationType() )
                    {
                        case CONFIRM:
                        case REGISTER:
                            showConfirmDialog();
                            break;
                    }
                    break;
                case SKITTLE_CHAT_INDEX:
                    // The board state is checked again at click time, and a toast explains an
                    // inactive board.
                    if( mNews.isBoardActive() )
                        goToChat();
                    else
                        Toaster.showToastShort( findViewById( android.R.id.content ), R.string.news_board_inactive );
                    break;
            }
        }
    }

    /**
     * Opens the board only after WRITE_EXTERNAL_STORAGE is granted, asking for it through Dexter
     * if needed; READ_EXTERNAL_STORAGE is requested with code 42, but the board is opened without
     * waiting for that answer.
     */
    private void goToChat()
    {

        if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {

            Dexter.withContext( MyApplication.getContext() )
                    .withPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE )
                    .withListener( new PermissionListener()
                    {
                        @Override
                        public void onPermissionGranted( PermissionGrantedResponse response )
                        {
                            // Same steps as the branch taken when the write permission was already
                            // held.
                            if( ContextCompat.checkSelfPermission( BaseNewsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
                            {
                                ActivityCompat.requestPermissions( BaseNewsActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42 );
                            }
                            Intent i = new Intent( MyApplication.getContext(), BoardMessagingActivity.class );
                            if( mIsNormalNews )
                                i.putExtra( "topic", mNews.getTopic() );
                            else
                                i.putExtra( "json", new GsonBuilder().create().toJson( mNews ) );
                            startActivity( i );
                        }

                        @Override
                        public void onPermissionDenied( PermissionDeniedResponse response )
                        {
                            Toaster.showToastShort( findViewById( android.R.id.content ), R.string.storage_permission_denied );
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown( PermissionRequest permission, PermissionToken token )
                        {
                            // No rationale is shown; the system request simply continues.
                            token.continuePermissionRequest();
                        }
                    } ).check();
        } else
        {
            if( ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
            {
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42 );
            }
            Intent i = new Intent( MyApplication.getContext(), BoardMessagingActivity.class );
            if( mIsNormalNews )
                i.putExtra( "topic", mNews.getTopic() );
            else
                i.putExtra( "json", new GsonBuilder().create().toJson( mNews ) );
            startActivity( i );
        }
    }

    /**
     * A title of -1 means no dialog is shown. For example, an already confirmed CONFIRM news
     * leaves title at -1, so a confirmation cannot be withdrawn, while REGISTER offers unregister
     * or register depending on the current state.
     */
    private void showConfirmDialog()
    {
        int title = -1;
        int content = -1;

        switch( mNews.getConfirmationType() )
        {
            // NONE shares the REGISTER texts, but the click listener opens this dialog only for
            // CONFIRM or REGISTER.
            case NONE:
            case REGISTER:
                if( mNews.isConfirmed() )
                {
                    title = R.string.news_unregister;
                } else
                {
                    title = R.string.news_register;
                }
                break;
            case CONFIRM:
                if( !mNews.isConfirmed() )
                {
                    title = R.string.confirm;
                    content = R.string.confirm_text;
                }
                break;
        }

        if( title != -1 )
        {
            MaterialDialog.Builder builder = new MaterialDialog.Builder( this ).title( title );
            if( content != -1 ) builder.content( content );
            builder.positiveText( android.R.string.ok ).negativeText( android.R.string.cancel ).cancelable( true ).onPositive( ( dialog, which ) ->
            {
                // Type and state are read again when OK is pressed. REGISTER sends the inverse of
                // the current state, e.g. confirmed true sends false to unregister, while CONFIRM
                // only ever sends true.
                switch( mNews.getConfirmationType() )
                {
                    case NONE:
                        break;
                    case CONFIRM:
                        if( !mNews.isConfirmed() )
                            NewsManager.sendNewsConfirm( null, mNews.getTopic(), true );
                        break;
                    case REGISTER:
                        NewsManager.sendNewsConfirm( null, mNews.getTopic(), !mNews.isConfirmed() );
                        break;
                }
            } ).show();
        }
    }

    /*
     * News Liked
     */

    private void bindNewsLikedReceiver()
    {
        // The action name is the company prefix followed by a fixed suffix, so only broadcasts
        // carrying that prefix reach this receiver.
        mNewsLikedReceiver = new NewsLikedReceiver();
        mNewsLikedReceiver.registerHandler( this );
        IntentFilter intentFilter = new IntentFilter( MyCompanyManager.getInstance().getPrefix() + "NEWS_LIKE_INTENT" );
        intentFilter.setPriority( 1000 );
        OrderEnabledLocalBroadcastManager.getInstance( MyApplication.getContext() ).registerReceiver( mNewsLikedReceiver, intentFilter );
    }

    private void unbindNewsLikedReceiver()
    {
        // Does nothing when no receiver is bound, and clearing the field makes a second call do
        // nothing too.
        if( mNewsLikedReceiver != null )
        {
            mNewsLikedReceiver.unregisterHandler( this );
            OrderEnabledLocalBroadcastManager.getInstance( MyApplication.getContext() ).unregisterReceiver( mNewsLikedReceiver );
            mNewsLikedReceiver = null;
        }
    }

    @Override
    public void handleNewsLiked( String topic, int id, boolean liked )
    {
        // Every like answer for this news triggers a refresh; broadcasts for other news are
        // ignored, and topics are compared without regard to case.
        if( mNews != null && topic.equalsIgnoreCase( mNews.getTopic() ) ) runOnUiThread( () ->
        {
            // The icon color follows the like state stored in the database after the reload, not
            // the liked argument; mSkittlesView must already be set by initSkittles.
            mNews = DbManager.getInstance().getNewsWithTopic( topic );
            if( mNews.isLike() )
            {
                mSkittlesView.setCustomColors( R.color.white, R.color.accent, SKITTLE_LIKE_INDEX );
            } else
            {
                mSkittlesView.setCustomColors( R.color.white, R.color.grey, SKITTLE_LIKE_INDEX );
            }
        } );
    }

    /*
     * News Confirmed
     */

    private void bindNewsConfirmReceiver()
    {
        mNewsConfirmReceiver = new NewsConfirmReceiver();
        mNewsConfirmReceiver.registerHandler( this );
        IntentFilter intentFilter = new IntentFilter( MyCompanyManager.getInstance().getPrefix() + "NEWS_CONFIRM_INTENT" );
        intentFilter.setPriority( 1000 );
        OrderEnabledLocalBroadcastManager.getInstance( MyApplication.getContext() ).registerReceiver( mNewsConfirmReceiver, intentFilter );
    }

    private void unbindNewsConfirmReceiver()
    {
        if( mNewsConfirmReceiver != null )
        {
            mNewsConfirmReceiver.unregisterHandler( this );
            OrderEnabledLocalBroadcastManager.getInstance( MyApplication.getContext() ).unregisterReceiver( mNewsConfirmReceiver );
            mNewsConfirmReceiver = null;
        }
    }

    @Override
    public void handleNewsConfirm( String topic, boolean confirmed )
    {
        // Matches the topic the same way as like answers, ignoring case and skipping updates for
        // other news or when there is no news.
        if( mNews != null && topic.equalsIgnoreCase( mNews.getTopic() ) )
            runOnUiThread( () ->
            {
                mNews = DbManager.getInstance().getNewsWithTopic( topic );
                // A confirmed news toasts success for CONFIRM or REGISTER and turns the icon
                // accent. An unconfirmed news toasts only for REGISTER, as a completed
                // unregistration, and turns the icon grey.
                if( mNews.isConfirmed() )
                {
                    switch( mNews.getConfirmationType() )
                    {
                        case CONFIRM:
                            Toaster.showToastShort( findViewById( android.R.id.content ), R.string.news_successfully_confirmed );
                            break;
                        case REGISTER:
                            Toaster.showToastShort( findViewById( android.R.id.content ), R.string.registration_successful );
                            break;
                    }
                    mSkittlesView.setCustomColors( R.color.white, R.color.accent, SKITTLE_CONFIRM_INDEX );
                } else
                {
                    if( mNews.getConfirmationType() == NewsConfirmationType.REGISTER )
                        Toaster.showToastShort( findViewById( android.R.id.content ), R.string.unregistration_successful );
                    mSkittlesView.setCustomColors( R.color.white, R.color.grey, SKITTLE_CONFIRM_INDEX );
                }
            } );
    }
}
