/*
 * Binds a list of chat messages to rows that show either an incoming or an outgoing bubble, each
 * holding text or a tappable voice clip. A row's timestamp is hidden when its message follows the
 * previous one within a minute. Tapping a voice row calls playSound, which keeps a single
 * MediaPlayer on the hosting ActivityFormClient: a new tap releases the current clip, and tapping
 * the playing clip again stops it. While a clip plays, a Timer posts a tick every 250 ms to a
 * Handler on the creating thread. handleMessage then cycles the row's speaker icon through three
 * frames until stopFlicker cancels the task.
 */
package com.solnemex.android.beauty.im;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.CircularImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 消息适配器 该适配器用于显示聊天记录中的面板内容.
 * 
 */
public class AdapterMsg extends BaseAdapter implements Handler.Callback {

	/** 聊天记录的上下文 **/
	private Context context;

	/** 填充上下文 **/
	private LayoutInflater layout;

	/**
	 * Replaced by the constructor's list reference rather than copied, so changes the caller makes
	 * to that list show up after notifyDataSetChanged.
	 */
	private List<Msg> listMsg = new ArrayList<Msg>();

	private Drawable drawableInComing;
	private Drawable drawableOutGoing;
	private DriverApp myApp;

	/**
	 * getView compares each message's from value with FROM_IN, and every other value is drawn as
	 * outgoing.
	 */
	public static final String FROM_IN = "IN";
	public static final String FROM_OUT = "OUT";
	public static final String MY_USER_TYPE = "1";
	public static final String USER_TYPE_DRIVER = "2";
	public static final String USER_TYPE_PASSENGER = "1";
	public static final String UN_READ_TRUE = "1";
	public static final String UN_READ_FALSE = "2";
	/**
	 * Direction codes passed to playSound and startFlicker to choose which icon animates; any
	 * value other than IN_COMMING animates the outgoing icon.
	 */
	public static final String IN_COMMING = "1";
	public static final String OUT_GOING = "2";
	public static final String MSG_TYPE_TEXT = "1";
	public static final String MSG_TYPE_VOICE = "2";
	/**
	 * Outgoing status codes. null or SEND_SUC hides both indicators, SENDING shows the spinner,
	 * and any other value shows the failure icon.
	 */
	public static class MSG_STATUS {
		public static final String SENDING = "1";
		public static final String SEND_SUC = "2";
		public static final String SEND_ERROR = "3";
	}

	/**
	 * Caches a row's child views and is stored as the row's tag, so a recycled row skips
	 * findViewById. Both bubbles live in one layout and are switched by visibility.
	 */
	static class ViewHolder {
		public TextView dateView;
		public CircularImage imageViewIncoming;
		public CircularImage imageViewOutgoing;
		public LinearLayout msgIncoming;
		public TextView msgTxtIncoming;
		public LinearLayout msgOutgoing;
		public TextView msgTxtOutgoing;

		public LinearLayout msgVoiceIncoming;
		public LinearLayout msgVoiceOutgoing;
		public ImageView msgVoiceIncomingPlaying;
		public ImageView msgVoiceOutgoingPlaying;
		public ImageView unReadIncoming;
		public ImageView ivMsgOutgoingSendFail;
		public ProgressBar pbMsgOutgoingSending;
	}

	public AdapterMsg(Context context, List<Msg> list,
			Drawable drawableInComing, Drawable drawableOutGoing) {
		super();
		this.context = context;
		this.layout = LayoutInflater.from(context);
		this.listMsg = list;
		this.drawableInComing = drawableInComing;
		this.drawableOutGoing = drawableOutGoing;
		// Handler(Callback) binds to the constructing thread's Looper, so the adapter must be
		// built on a thread that has one, normally the main thread, for the icon updates to run
		// there.
		handler = new Handler(this);
		// The application context must be a DriverApp, or this cast throws ClassCastException.
		myApp = (DriverApp) context.getApplicationContext();
	}

	@Override
	public int getCount() {
		return listMsg.size();
	}

	@Override
	public Object getItem(int position) {
		return listMsg.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across inserts.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {

		final int finalPosition = position;

		ViewHolder holder;
		if (view != null) {
			// A recycled row keeps the state of its last bind, which is why the branches below set
			// again the visibility of each part they use.
			holder = (ViewHolder) view.getTag();
		} else {
			holder = new ViewHolder();
			// Inflated with a null parent, so the inflater does not apply the layout params from
			// the row's root.
			view = layout.inflate(R.layout.formclient_chat, null);

			holder.dateView = (TextView) view
					.findViewById(R.id.formclient_row_date);

			holder.msgIncoming = (LinearLayout) view
					.findViewById(R.id.incoming_msg);
			holder.imageViewIncoming = (CircularImage) view
					.findViewById(R.id.incoming_msg_image);
			holder.imageViewOutgoing = (CircularImage) view
					.findViewById(R.id.outgoing_msg_image);
			holder.msgTxtIncoming = (TextView) view
					.findViewById(R.id.incoming_msg_txt);
			holder.msgOutgoing = (LinearLayout) view
					.findViewById(R.id.outgoing_msg);
			holder.msgTxtOutgoing = (TextView) view
					.findViewById(R.id.outgoing_msg_txt);

			holder.msgVoiceIncoming = (LinearLayout) view
					.findViewById(R.id.incoming_msg_voice);
			holder.msgVoiceOutgoing = (LinearLayout) view
					.findViewById(R.id.outgoing_msg_voice);
			holder.msgVoiceIncomingPlaying = (ImageView) view
					.findViewById(R.id.incoming_msg_voice_playing);
			holder.msgVoiceOutgoingPlaying = (ImageView) view
					.findViewById(R.id.outgoing_msg_voice_playing);
			holder.unReadIncoming = (ImageView) view
					.findViewById(R.id.incoming_msg_voice_unread);

			holder.ivMsgOutgoingSendFail = (ImageView) view.findViewById(R.id.iv_outgoing_voice_fail);
			holder.pbMsgOutgoingSending = (ProgressBar) view.findViewById(R.id.pb_outgoing_voice_sending);
			view.setTag(holder);
		}

		holder.dateView.setText(listMsg.get(position).getDate());

		// 如果接收到内容
		if (listMsg.get(position).getFrom().equals(FROM_IN)) {
			// 确认时间是否需要显示
			// 如果不是第一条数据
			if (position > 0) {
				// 如果 获取当前条距离前一条的时间小于一分钟不显示
				if (Long.parseLong(listMsg.get(position).getStrTimeLong())
						- Long.parseLong(listMsg.get(position - 1)
								.getStrTimeLong()) < 60000) {
					// The gap is the current strTimeLong minus the previous one, in milliseconds.
					// For example, 120000 after 90000 gives 30000, which is under 60000, so the
					// date is hidden; 150000 after 90000 gives 60000, so it shows. A negative gap
					// from out-of-order times also hides the date, and a null or non-numeric value
					// throws NumberFormatException.
					holder.dateView.setVisibility(View.GONE);
				} else {
					holder.dateView.setVisibility(View.VISIBLE);
				}
			} else { // 如果是第一条数据，那么时间需要显示
				// Row 0 has no predecessor, so its date always shows.
				holder.dateView.setVisibility(View.VISIBLE);
			}

			// Reassigned on every bind because recycled rows share the avatar view.
			holder.imageViewIncoming.setImageDrawable(drawableInComing);
			holder.msgIncoming.setVisibility(View.VISIBLE);
			holder.msgOutgoing.setVisibility(View.GONE);

			// 如果是语音
			if (listMsg.get(position).isVoice()) {
				// isUnRead() is unboxed here, so a null flag throws NullPointerException.
				if (listMsg.get(position).isUnRead()) {
					holder.unReadIncoming.setVisibility(View.VISIBLE);
				} else {
					holder.unReadIncoming.setVisibility(View.GONE);
				}

				// A final copy lets the click listener capture this holder; the animation and
				// unread badge are applied to exactly this row.
				final ViewHolder viewHolder = holder;
				holder.msgVoiceIncoming.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 清除unReadIncoming

						playSound(listMsg.get(finalPosition).getMsg(),
								IN_COMMING, viewHolder);

						viewHolder.unReadIncoming.setVisibility(View.GONE);
						// The read flag is written to the application's list at the same position,
						// so that list must line up with the one this adapter shows. The badge is
						// hidden directly rather than by a rebind.
						myApp.listMsg.get(finalPosition).setUnRead(false);
					}
				});

				holder.msgTxtIncoming.setVisibility(View.GONE);
				holder.msgVoiceIncoming.setVisibility(View.VISIBLE);
			} else { // 如果是文本
				holder.msgTxtIncoming.setText(listMsg.get(position).getMsg());
				holder.msgTxtIncoming.setVisibility(View.VISIBLE);
				holder.msgVoiceIncoming.setVisibility(View.GONE);
			}


		} else { // 发出

			// 确认时间是否需要显示
			// 如果不是第一条数据
			if (position > 0) {
				// 如果 获取当前条距离前一条的时间小于一分钟不显示
				if (Long.parseLong(listMsg.get(position).getStrTimeLong())
						- Long.parseLong(listMsg.get(position - 1)
								.getStrTimeLong()) < 60000) {
					holder.dateView.setVisibility(View.GONE);
				} else {
					holder.dateView.setVisibility(View.VISIBLE);
				}
			} else { // 如果是第一条数据，那么时间需要显示
				holder.dateView.setVisibility(View.VISIBLE);
			}

			holder.imageViewOutgoing.setImageDrawable(drawableOutGoing);
			holder.msgIncoming.setVisibility(View.GONE);
			holder.msgOutgoing.setVisibility(View.VISIBLE);
			// 如果是语音
			if (listMsg.get(position).isVoice()) {
				final ViewHolder viewHolder = holder;
				// Outgoing voice rows have no unread badge, so a tap only plays or stops the clip.
				holder.msgVoiceOutgoing.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						playSound(listMsg.get(finalPosition).getMsg(),
								OUT_GOING, viewHolder);

					}
				});
				holder.msgTxtOutgoing.setVisibility(View.GONE);
				holder.msgVoiceOutgoing.setVisibility(View.VISIBLE);
			} else {
				holder.msgTxtOutgoing.setText(listMsg.get(position).getMsg());
				holder.msgTxtOutgoing.setVisibility(View.VISIBLE);
				holder.msgVoiceOutgoing.setVisibility(View.GONE);
			}

			// 消息状态
			if (listMsg.get(position).getStatus()==null ||listMsg.get(position).getStatus().equals(MSG_STATUS.SEND_SUC)) {
				// The status decides which indicator shows beside an outgoing bubble. null is
				// grouped with SEND_SUC, so messages built without a status look sent.
				holder.pbMsgOutgoingSending.setVisibility(View.GONE);
				holder.ivMsgOutgoingSendFail.setVisibility(View.GONE);
			} else if (listMsg.get(position).getStatus().equals(MSG_STATUS.SENDING)) {
				holder.pbMsgOutgoingSending.setVisibility(View.VISIBLE);
				holder.ivMsgOutgoingSendFail.setVisibility(View.GONE);
			} else {
				holder.pbMsgOutgoingSending.setVisibility(View.GONE);
				holder.ivMsgOutgoingSendFail.setVisibility(View.VISIBLE);
			}

		}

		return view;
	}

	/**
	 * URL of the clip now playing, or null. It lets a second tap on the same clip stop it, and
	 * handleMessage ignores ticks while it is null.
	 */
	private String isPlayingUrl;// 正在播放的是哪条

	/**
	 * Plays url on the activity's MediaPlayer with asynchronous preparation, or stops it when that
	 * url is already playing. direction picks which icon flickers, and holder is the row that
	 * animates. If the context is not an ActivityFormClient, the cast fails and the method
	 * silently does nothing.
	 */
	protected void playSound(final String url, final String direction,
			final ViewHolder holder) {
		// 先还原前一条的，再当前动起来

		if (playingHolder != null) {
			// Restores the previously playing row's icons and cancels its timer before any new
			// clip starts.
			stopFlicker(playingHolder);
		}

		System.out.println("playSound url==" + url);
		try {
			final ActivityFormClient activity = (ActivityFormClient) context;

			if (activity.mp != null) {
				// A tap on the clip that is playing releases the player and returns, acting as a
				// stop. Any other tap releases the old player and falls through to start the new
				// one.
				if (isPlayingUrl != null && isPlayingUrl.equals(url)) {
					activity.mp.release();
					activity.mp = null;
					return;
				}

				activity.mp.release();
				activity.mp = null;

			}

			// The animation starts before preparation, so the icon moves while the clip buffers.
			// playingHolder and isPlayingUrl are set here so the next tap can find and stop this
			// clip.
			startFlicker(direction, holder);
			playingHolder = holder;
			isPlayingUrl = url;
			activity.mp = new MediaPlayer();

			try {
				activity.mp.setDataSource(url);// 指定音频文件路
				// prepareAsync() returns at once; playback starts when the source is ready.
				activity.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						mediaPlayer.start();
					}
				});
				// Returns at once. Errors found later during preparation arrive through the
				// player's error callback, not through the catch blocks below.
				activity.mp.prepareAsync();
				// 让mediaPlayer对象进入到准备状态
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				// On a synchronous failure the URL is cleared so ticks stop redrawing, and the
				// row's icons are restored.
				isPlayingUrl = null;
				stopFlicker(holder);
				return;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				isPlayingUrl = null;
				stopFlicker(holder);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				isPlayingUrl = null;
				stopFlicker(holder);
				return;
			}

			activity.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// On completion the player is released and the row reset. isPlayingUrl is
					// cleared so a later tap on the same clip plays it again instead of stopping
					// it.
					mediaPlayer.release();
					stopFlicker(holder);
					isPlayingUrl = null;
				}
			});
		} catch (ClassCastException e) {
		}
	}

	/**
	 * Task of the current animation. Only the latest one is kept, so stopFlicker cancels just that
	 * one.
	 */
	TimerTask timerTask;
	/**
	 * Frame counter, advanced on the timer thread after each posted tick and read by handleMessage
	 * on the handler thread.
	 */
	int flickerCount;
	/**
	 * The row animating now, kept so the next playSound can reset its icons.
	 */
	private ViewHolder playingHolder;
	Handler handler;

	// 发出话筒闪烁
	public void startFlicker(String direction, final ViewHolder holder) {
		// Resets the counter so each animation starts on frame 1.
		flickerCount = 0;
		if (direction.equals(IN_COMMING)) {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// 如果在页面
					if (isActivityCanPlay()) {
						// A tick is posted only while the activity reports canPlay. Otherwise the
						// task keeps running but neither posts nor advances the counter.
						Message msg = new Message();
						msg.obj = holder;
						msg.what = MSG_IN_COMING;
						handler.sendMessage(msg);
						flickerCount++;
					}
				}
			};
		} else {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// 如果在页面
					if (isActivityCanPlay()) {
						Message msg = new Message();
						msg.obj = holder;
						msg.what = MSG_OUT_GOING;
						handler.sendMessage(msg);
						flickerCount++;
					}
				}
			};
		}
		// Each call creates its own Timer that fires at once and then every 250 ms, so a frame
		// lasts 250 ms and a full three-frame cycle lasts 750 ms.
		new Timer().schedule(timerTask, 0, 250);
	}

	// 还原成本来的样子
	private void stopFlicker(ViewHolder holder) {
		// Both icons are reset regardless of direction, since a row shows only one of them.
		if (timerTask != null) {
			timerTask.cancel();
		}
		holder.msgVoiceOutgoingPlaying
				.setImageResource(R.drawable.outgoing_voice);
		holder.msgVoiceIncomingPlaying
				.setImageResource(R.drawable.incoming_voice);
	}

	/**
	 * Values for msg.what that tell handleMessage which of the holder's icons to change.
	 */
	private static final int MSG_IN_COMING = 1;
	private static final int MSG_OUT_GOING = 2;

	@Override
	public boolean handleMessage(Message msg) {
		// Ticks are ignored while isPlayingUrl is null. The frame is flickerCount mod 3, read when
		// the message is handled: 0 gives frame 1, 1 gives frame 2 and 2 gives frame 3, so a count
		// of 4 shows frame 2.
		if (isPlayingUrl != null) {
			ViewHolder holder = (ViewHolder) msg.obj;

			switch (msg.what) {
			case MSG_IN_COMING:
				if (flickerCount % 3 == 0) {
					holder.msgVoiceIncomingPlaying
							.setImageResource(R.drawable.incoming_voice_playing_1);
				} else if (flickerCount % 3 == 1) {
					holder.msgVoiceIncomingPlaying
							.setImageResource(R.drawable.incoming_voice_playing_2);
				} else {
					holder.msgVoiceIncomingPlaying
							.setImageResource(R.drawable.incoming_voice_playing_3);
				}
				break;
			case MSG_OUT_GOING:
				if (flickerCount % 3 == 0) {
					holder.msgVoiceOutgoingPlaying
							.setImageResource(R.drawable.outgoing_voice_playing_1);
				} else if (flickerCount % 3 == 1) {
					holder.msgVoiceOutgoingPlaying
							.setImageResource(R.drawable.outgoing_voice_playing_2);
				} else {
					holder.msgVoiceOutgoingPlaying
							.setImageResource(R.drawable.outgoing_voice_playing_3);
				}
				break;
			}
		}
		// Returning false lets the Handler's own handleMessage run after this callback.
		return false;
	}

	private boolean isActivityCanPlay() {
		// Defaults to false, so any failure, including a context that is not an
		// ActivityFormClient, stops ticks from being posted.
		boolean canPlay = false;
		try {
			ActivityFormClient activity = (ActivityFormClient) context;
			canPlay = activity.canPlay;
		} catch (ClassCastException e) {
		} catch (Exception e) {
		}
		return canPlay;
	}
}
