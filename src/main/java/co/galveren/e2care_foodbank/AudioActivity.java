/*
 * Plays one audio item whose URI comes in the "audio_path" extra. A seek bar counted in whole
 * seconds works with play, back and forward buttons. onCreate wires the controls, builds the
 * MediaPlayer and calls prepare() on a separate thread. onPrepared then sets the bar's maximum
 * from the duration, shows the control panel and presses play. While playing, a Timer moves the
 * bar one second per tick, and every seek turns the bar value into milliseconds by multiplying by
 * 1000. Leaving the screen finishes the activity, and onDestroy releases the player and cancels
 * the timer.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class AudioActivity extends Activity {
    private MediaPlayer mPlayer;
    private SeekBar mProgressBar;
    private LinearLayout mPanel;
    private TextView mLoading;
    private Timer mTimer;
    /**
     * True only while a drag on the seek bar has paused playback that was running, so the end of
     * the drag knows whether to resume.
     */
    private Boolean playing = false;

    @Override
    public void onDestroy () {
        super.onDestroy();
        try {
            // The player is released before the timer is touched. If playback never started and
            // mTimer is null, the player is still freed and the resulting exception is only
            // logged.
            mPlayer.release();
            mPlayer = null;

            mTimer.cancel();
            mTimer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onPause () {
        super.onPause();
        // Any pause ends the activity, so playback stops and onDestroy runs; the player is not
        // kept across the pause.
        finish();
    }
    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.audio_player);
        mProgressBar = (SeekBar)findViewById(R.id.seekBar);
        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("SeekBar", String.valueOf(mProgressBar.getProgress()));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Only a running player is paused and flagged. If it was already paused, the drag
                // just moves the bar, and the next play press seeks to that spot.
                if (mPlayer.isPlaying()) {
                    playing = true;
                    mPlayer.pause();
                }
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (playing) {
                    playing = false;
                    // The bar value is in seconds, so 42 becomes seekTo(42000).
                    mPlayer.seekTo(mProgressBar.getProgress() * 1000);
                    mPlayer.start();
                }
            }
        });

        mLoading = (TextView) findViewById(R.id.loading);
        mPanel = (LinearLayout) findViewById(R.id.control_panel);
        final ImageView mPlay = (ImageView) findViewById(R.id.button3);

        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView button = (ImageView) v;
                int resource = 0;

                // The same button toggles. A playing player is paused and its timer cancelled.
                // Otherwise playback resumes from the bar's position and a new Timer is made,
                // because a cancelled Timer cannot be scheduled again.
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    resource = R.drawable.sound_btn_play;
                    mTimer.cancel();
                } else {
                    mPlayer.seekTo(mProgressBar.getProgress() * 1000);
                    mPlayer.start();
                    resource = R.drawable.sound_btn_stop;

                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The Timer runs on its own thread, so the bar update is posted to the
                            // UI thread. When the bar reaches its maximum, the timer cancels
                            // itself instead of going past the end.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgressBar.getProgress() < mProgressBar.getMax()) {
                                        mProgressBar.setProgress( mProgressBar.getProgress() + 1);
                                    } else {
                                        mTimer.cancel();
                                    }
                                }
                            });
                        }
                    }, 1000, 1000);

                }

                button.setImageResource(resource);
            }
        });

        ImageView mBackward = (ImageView) findViewById(R.id.button2);
        mBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back 10 seconds, with a floor of 0: progress 7 gives -3, which is not
                // above 0, so 0 is used.
                int progress = mProgressBar.getProgress() - 10 > 0 ? (mProgressBar.getProgress() - 10) : 0;
                mProgressBar.setProgress(progress);
                mPlayer.seekTo(progress * 1000);
            }
        });
        ImageView mForward = (ImageView) findViewById(R.id.button4);
        mForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward 10 seconds, capped at the maximum: progress 120 with a maximum of
                // 125 gives 130, so 125 is used.
                int progress = mProgressBar.getProgress()  + 10 < mProgressBar.getMax() ? (mProgressBar.getProgress() + 10) : mProgressBar.getMax();
                mProgressBar.setProgress(progress);
                mPlayer.seekTo(progress * 1000);
            }
        });

        final String audioPath = getIntent().getStringExtra("audio_path");
        if (audioPath.isEmpty()) {
            finish();
        }
        // setDataSource
        try {
            Uri myUri = Uri.parse(audioPath);

            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(this, myUri);

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Integer division drops the fraction, so 125700 ms gives a maximum of 125.
                    int length = mPlayer.getDuration() / 1000;
                    Log.d("Length", String.valueOf(length));
                    mProgressBar.setMax(length);

                    mPanel.setVisibility(View.VISIBLE);
                    mLoading.setVisibility(View.GONE);

                    // The play handler finds the player not playing, so this starts playback from
                    // the bar's position, which is 0 on first load.
                    mPlay.callOnClick();
                }
            });

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // prepare() blocks until the source is ready, so it runs off the UI thread. A
                    // failure is only logged, onPrepared never runs, and the loading text stays on
                    // screen.
                    mPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
