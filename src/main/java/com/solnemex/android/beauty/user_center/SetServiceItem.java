/*
 * Shows three groups of nine tappable labels, each bound by position to a service item loaded from
 * the server, and sends every tap back to the server as a select or deselect. onCreate captures
 * the host activity and application, and onCreateView wires the 27 click listeners and starts
 * TaskGetDataInfo. Each task's onPostExecute refills serviceItemList and posts WHAT_LOAD_DATA to
 * mHandler, which calls setUiValue to split the list by type into the three group lists and paint
 * the labels. A tap flips that label's boolean, recolours it and runs TaskSetMemberServiceItem,
 * whose OK response refreshes the screen through the same handler path. Both tasks share
 * mProgressDialog, which is dismissed in onPostExecute or onDestroy.
 */
package com.solnemex.android.beauty.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.ClearEditText;
import com.solnemex.android.beauty.beauty_utils.ServiceTypeEnum;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.ServiceItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置服务项目
 */
public class SetServiceItem extends Fragment {

	private LinearLayout phoneLayout;

	/**
	 * Labels of the first group; label zb_tvN shows and toggles the item at index N of
	 * zbfuServiceItemList, so there are exactly nine slots.
	 */
	private TextView zb_tv0, zb_tv1, zb_tv2, zb_tv3, zb_tv4, zb_tv5, zb_tv6,
			zb_tv7, zb_tv8;
	/**
	 * Highlight state of each zb label, flipped on every accepted tap and set to true by
	 * setUiValue for items the server reports as selected.
	 */
	private boolean zb0Select, zb1Select, zb2Select, zb3Select, zb4Select,
			zb5Select, zb6Select, zb7Select, zb8Select;
	/**
	 * Labels of the second group; jy_tvN is bound to index N of jyylserviceItemList.
	 */
	private TextView jy_tv0, jy_tv1, jy_tv2, jy_tv3, jy_tv4, jy_tv5, jy_tv6,
			jy_tv7, jy_tv8;
	/**
	 * Highlight state of each jy label, kept the same way as the zb flags.
	 */
	private boolean jy0Select, jy1Select, jy2Select, jy3Select, jy4Select,
			jy5Select, jy6Select, jy7Select, jy8Select;
	/**
	 * Labels of the third group; th_tvN is bound to index N of thqbserviceItemList.
	 */
	private TextView th_tv0, th_tv1, th_tv2, th_tv3, th_tv4, th_tv5, th_tv6,
			th_tv7, th_tv8;
	/**
	 * Highlight state of each th label, kept the same way as the zb flags.
	 */
	private boolean th0Select, th1Select, th2Select, th3Select, th4Select,
			th5Select, th6Select, th7Select, th8Select;
	

	/**
	 * Message code that mHandler recognises; its case only reads msg.obj as a String and takes no
	 * further action.
	 */
	private static final int WHAT_WAIT_FOR_RESPONSE_TIME_OUT = 108;
	private final long TIME_WAIT_FOR_RESPONSE = 15000;

	private String imageProfileName;
	/**
	 * Host activity, set in onCreate; every colour lookup, dialog and toast in this class goes
	 * through it, so it must be set before any label is tapped or any task finishes.
	 */
	private ActivityMain activity;
	View layout;

	private DriverApp myApp;
	/**
	 * One progress dialog shared by both tasks: each onProgressUpdate overwrites it, and
	 * onPostExecute or onDestroy dismisses it and sets it to null so it is not dismissed twice.
	 */
	private ProgressDialog mProgressDialog;

	private String mProgressDialgTitle;
	private CountDownTimer mProgressDialogTimer;
	/**
	 * Registered in onCreate for the "action_picture_choice" action and unregistered in onDestroy;
	 * on receipt it only writes the intent to the log.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("onReceive(" + intent + ")");
		}
	};
	/**
	 * Held so the progress dialog's cancel listener and onDestroy can cancel the running fetch.
	 */
	private TaskGetDataInfo taskGetDataInfo;
	/**
	 * Replaced on every tap, so the progress dialog's cancel listener can only cancel the most
	 * recently started submission.
	 */
	private TaskSetMemberServiceItem taskSetMemberServiceItem;
	private AlertDialog dialog;
	/**
	 * Only read and written through the accessors below.
	 */
	public String contactType;
	private Button submitBtn;
	private ClearEditText etNickname;

	/**
	 * Full item list from the last successful server reply; both tasks clear and rebuild it, and
	 * setUiValue reads it.
	 */
	private ArrayList<ServiceItem> serviceItemList = new ArrayList<ServiceItem>();
	/**
	 * Items whose type equals ServiceTypeEnum.zbfw's name, kept in server order; the index in this
	 * list decides which zb label shows the item.
	 */
	private ArrayList<ServiceItem> zbfuServiceItemList = new ArrayList<ServiceItem>();
	/**
	 * Items of type ServiceTypeEnum.jyyl in server order, indexed the same way by the jy labels.
	 */
	private ArrayList<ServiceItem> jyylserviceItemList = new ArrayList<ServiceItem>();// 以存储教育#娱乐中的值
	/**
	 * Items of type ServiceTypeEnum.thqb in server order, indexed the same way by the th labels.
	 */
	private ArrayList<ServiceItem> thqbserviceItemList = new ArrayList<ServiceItem>();

	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	/**
	 * All messages from this fragment are logged at error level under the tag "ActivityMain".
	 */
	private void log(String paramString) {
		Log.e("ActivityMain", paramString);
	}

	/**
	 * Inflates set_service_item, looks up the 27 labels, gives each a click listener, then starts
	 * the initial fetch. The labels stay blank until setUiValue runs after that fetch returns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.set_service_item, container, false);

		zb_tv0 = (TextView) layout.findViewById(R.id.zb_tv0);

		// The size check makes a tap a no-op until the group has an item at this label's index;
		// for example, with three zbfw items, labels zb_tv3 to zb_tv8 ignore taps, and all labels
		// ignore taps before data arrives.
		zb_tv0.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (zbfuServiceItemList.size() >= 1) {
					// The flag is flipped first, and both the colours and the value sent to the
					// server follow the new value: true gives an orange background with white
					// text, false gives white with black text.
					zb0Select = !zb0Select;
					if (zb0Select) {
						zb_tv0.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						zb_tv0.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						zb_tv0.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						zb_tv0.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					// A new task is built on every tap because an AsyncTask instance can only be
					// executed once; the item's server id and the new flag are passed in.
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							zbfuServiceItemList.get(0).getId(), zb0Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		// Same toggle and submit pattern as zb_tv0, guarded for index 1, so it needs at least two
		// zbfw items.
		zb_tv1 = (TextView) layout.findViewById(R.id.zb_tv1);
		zb_tv1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (zbfuServiceItemList.size() >= 2) {
					zb1Select = !zb1Select;
					if (zb1Select) {
						zb_tv1.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						zb_tv1.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						zb_tv1.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						zb_tv1.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							zbfuServiceItemList.get(1).getId(), zb1Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		// Index 2 of the first group; needs three items.
		zb_tv2 = (TextView) layout.findViewById(R.id.zb_tv2);
		zb_tv2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (zbfuServiceItemList.size() >= 3) {
					zb2Select = !zb2Select;
					if (zb2Select) {
						zb_tv2.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						zb_tv2.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						zb_tv2.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						zb_tv2.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							zbfuServiceItemList.get(2).getId(), zb2Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		// Index 3 of the first group; needs four items.
		zb_tv3 = (TextView) layout.findViewById(R.id.zb_tv3);
		zb_tv3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (zbfuServiceItemList.size() >= 4) {
					zb3Select = !zb3Select;
					if (zb3Select) {
						zb_tv3.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						zb_tv3.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						zb_tv3.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						zb_tv3.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							zbfuServiceItemList.get(3).getId(), zb3Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		// Index 4 of the first group; needs five items.
		zb_tv4 = (TextView) layout.findViewById(R.id.zb_tv4);
		zb_tv4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (zbfuServiceItemList.size() >= 5) {
					zb4Select = !zb4Select;
					if (zb4Select) {
						zb_tv4.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						zb_tv4.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						zb_tv4.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						zb_tv4.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							zbfuServiceItemList.get(4).getId(), zb4Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		// Index 5 of the first group; needs six items.
		zb_tv5 = (TextView) layout.findViewById(R.id.zb_tv5);
		zb_tv5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (zbfuServiceItemList.size() >= 6) {
					zb5Select = !zb5Select;
					if (zb5Select) {
						zb_tv5.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						zb_tv5.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						zb_tv5.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						zb_tv5.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							zbfuServiceItemList.get(5).getId(), zb5Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		// Index 6 of the first group; needs seven items.
		zb_tv6 = (TextView) layout.findViewById(R.id.zb_tv6);
		zb_tv6.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (zbfuServiceItemList.size() >= 7) {
					zb6Select = !zb6Select;
					if (zb6Select) {
						zb_tv6.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						zb_tv6.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						zb_tv6.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						zb_tv6.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							zbfuServiceItemList.get(6).getId(), zb6Select);
					taskSetMemberServiceItem.execute();
				}				
			}
		});
		// Index 7 of the first group; needs eight items.
		zb_tv7 = (TextView) layout.findViewById(R.id.zb_tv7);
		zb_tv7.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (zbfuServiceItemList.size() >= 8) {
					zb7Select = !zb7Select;
					if (zb7Select) {
						zb_tv7.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						zb_tv7.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						zb_tv7.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						zb_tv7.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							zbfuServiceItemList.get(7).getId(), zb7Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		// Index 8 is the last slot, so a group with more than nine items never has its tenth or
		// later item toggled from here.
		zb_tv8 = (TextView) layout.findViewById(R.id.zb_tv8);
		zb_tv8.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (zbfuServiceItemList.size() >= 9) {
					zb8Select = !zb8Select;
					if (zb8Select) {
						zb_tv8.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						zb_tv8.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						zb_tv8.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						zb_tv8.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							zbfuServiceItemList.get(8).getId(), zb8Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
				//教育#娱乐
		jy_tv0 = (TextView) layout.findViewById(R.id.jy_tv0);
		jy_tv1 = (TextView) layout.findViewById(R.id.jy_tv1);
		jy_tv2 = (TextView) layout.findViewById(R.id.jy_tv2);
		jy_tv3 = (TextView) layout.findViewById(R.id.jy_tv3);
		jy_tv4 = (TextView) layout.findViewById(R.id.jy_tv4);
		jy_tv5 = (TextView) layout.findViewById(R.id.jy_tv5);
		jy_tv6 = (TextView) layout.findViewById(R.id.jy_tv6);
		jy_tv7 = (TextView) layout.findViewById(R.id.jy_tv7);									
		jy_tv8 = (TextView) layout.findViewById(R.id.jy_tv8);
		// Second group: each listener repeats the zb pattern against jyylserviceItemList, with
		// label jy_tvN requiring at least N+1 items.
		jy_tv0.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (jyylserviceItemList.size() >= 1) {
					jy0Select = !jy0Select;
					if (jy0Select) {
						jy_tv0.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						jy_tv0.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						jy_tv0.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						jy_tv0.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					// Sends this item's id and the jy0Select value that was just flipped, so the
					// server receives the state the label now shows.
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							jyylserviceItemList.get(0).getId(), jy0Select);
					taskSetMemberServiceItem.execute();
				}				
			}
		});
		jy_tv1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (jyylserviceItemList.size() >= 2) {
					jy1Select = !jy1Select;
					if (jy1Select) {
						jy_tv1.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						jy_tv1.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						jy_tv1.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						jy_tv1.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							jyylserviceItemList.get(1).getId(), jy1Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		jy_tv2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (jyylserviceItemList.size() >= 3) {
					jy2Select = !jy2Select;
					if (jy2Select) {
						jy_tv2.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						jy_tv2.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						jy_tv2.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						jy_tv2.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							jyylserviceItemList.get(2).getId(), jy2Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		jy_tv3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (jyylserviceItemList.size() >= 4) {
					jy3Select = !jy3Select;
					if (jy3Select) {
						jy_tv3.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						jy_tv3.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						jy_tv3.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						jy_tv3.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							jyylserviceItemList.get(3).getId(), jy3Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		jy_tv4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (jyylserviceItemList.size() >= 5) {
					jy4Select = !jy4Select;
					if (jy4Select) {
						jy_tv4.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						jy_tv4.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						jy_tv4.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						jy_tv4.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							jyylserviceItemList.get(4).getId(), jy4Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		jy_tv5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (jyylserviceItemList.size() >= 6) {
					jy5Select = !jy5Select;
					if (jy5Select) {
						jy_tv5.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						jy_tv5.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						jy_tv5.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						jy_tv5.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							jyylserviceItemList.get(5).getId(), jy5Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		jy_tv6.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (jyylserviceItemList.size() >= 7) {
					jy6Select = !jy6Select;
					if (jy6Select) {
						jy_tv6.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						jy_tv6.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						jy_tv6.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						jy_tv6.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							jyylserviceItemList.get(6).getId(), jy6Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		jy_tv7.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (jyylserviceItemList.size() >= 8) {
					jy7Select = !jy7Select;
					if (jy7Select) {
						jy_tv7.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						jy_tv7.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						jy_tv7.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						jy_tv7.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							jyylserviceItemList.get(7).getId(), jy7Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		jy_tv8.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				// Last slot of the second group, reachable only when at least nine jyyl items are
				// loaded.
				if (jyylserviceItemList.size() >= 9) {
					jy8Select = !jy8Select;
					if (jy8Select) {
						jy_tv8.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						jy_tv8.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						jy_tv8.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						jy_tv8.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							jyylserviceItemList.get(8).getId(), jy8Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		// Third group labels; their listeners repeat the same pattern against thqbserviceItemList.
		th_tv0 = (TextView) layout.findViewById(R.id.th_tv0);
		th_tv1 = (TextView) layout.findViewById(R.id.th_tv1);
		th_tv2 = (TextView) layout.findViewById(R.id.th_tv2);
		th_tv3 = (TextView) layout.findViewById(R.id.th_tv3);
		th_tv4 = (TextView) layout.findViewById(R.id.th_tv4);
		th_tv5 = (TextView) layout.findViewById(R.id.th_tv5);
		th_tv6 = (TextView) layout.findViewById(R.id.th_tv6);
		th_tv7 = (TextView) layout.findViewById(R.id.th_tv7);
		th_tv8 = (TextView) layout.findViewById(R.id.th_tv8);
		// th_tv0 needs at least one thqb item; it recolours both background and text on every tap,
		// like the other groups.
		th_tv0.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (thqbserviceItemList.size() >= 1) {
					th0Select = !th0Select;
					if (th0Select) {
						th_tv0.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						th_tv0.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						th_tv0.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						th_tv0.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							thqbserviceItemList.get(0).getId(), th0Select);
					taskSetMemberServiceItem.execute();
				}				
			}
		});
		th_tv1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (thqbserviceItemList.size() >= 2) {
					th1Select = !th1Select;
					if (th1Select) {
						th_tv1.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						th_tv1.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						th_tv1.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						th_tv1.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							thqbserviceItemList.get(1).getId(), th1Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		th_tv2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (thqbserviceItemList.size() >= 3) {
					th2Select = !th2Select;
					if (th2Select) {
						th_tv2.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						th_tv2.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						th_tv2.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						th_tv2.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							thqbserviceItemList.get(2).getId(), th2Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		th_tv3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (thqbserviceItemList.size() >= 4) {
					th3Select = !th3Select;
					if (th3Select) {
						th_tv3.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						th_tv3.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						th_tv3.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						th_tv3.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							thqbserviceItemList.get(3).getId(), th3Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		th_tv4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (thqbserviceItemList.size() >= 5) {
					th4Select = !th4Select;
					if (th4Select) {
						th_tv4.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						th_tv4.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						th_tv4.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						th_tv4.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							thqbserviceItemList.get(4).getId(), th4Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		th_tv5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (thqbserviceItemList.size() >= 6) {
					th5Select = !th5Select;
					if (th5Select) {
						th_tv5.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						th_tv5.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						th_tv5.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						th_tv5.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							thqbserviceItemList.get(5).getId(), th5Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		th_tv6.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (thqbserviceItemList.size() >= 7) {
					th6Select = !th6Select;
					if (th6Select) {
						th_tv6.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						th_tv6.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						th_tv6.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						th_tv6.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							thqbserviceItemList.get(6).getId(), th6Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		th_tv7.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				if (thqbserviceItemList.size() >= 8) {
					th7Select = !th7Select;
					if (th7Select) {
						th_tv7.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						th_tv7.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						th_tv7.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						th_tv7.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							thqbserviceItemList.get(7).getId(), th7Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});
		th_tv8.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				log("#####click");
				// Last slot of the third group, reachable only when at least nine thqb items are
				// loaded.
				if (thqbserviceItemList.size() >= 9) {
					th8Select = !th8Select;
					if (th8Select) {
						th_tv8.setBackgroundColor(activity.getResources()
								.getColor(R.color.oranger_font_color));
						th_tv8.setTextColor(activity.getResources().getColor(
								R.color.white_100));
					} else {
						th_tv8.setBackgroundColor(activity.getResources()
								.getColor(R.color.white_100));
						th_tv8.setTextColor(activity.getResources().getColor(
								R.color.word_font_black_color));
					}
					taskSetMemberServiceItem = new TaskSetMemberServiceItem(
							thqbserviceItemList.get(8).getId(), th8Select);
					taskSetMemberServiceItem.execute();
				}
			}
		});

		// Started only after every listener is attached; its reply reaches the labels through
		// mHandler and setUiValue.
		taskGetDataInfo = new TaskGetDataInfo();
		taskGetDataInfo.execute();

		return layout;
	}

	/**
	 * Builds a question dialog from dialog_layout, using the dark device theme on API 14 and
	 * above; close and cancel only dismiss it, while enter dismisses it and calls activity.share
	 * with a fixed text.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirmShare() {

		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}

		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) layout
				.findViewById(R.id.tv_question);
		tvQuestion.setText("您添加的手机号尚未注册万能管家，是否分享？");
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.share("万能管家App");
			}
		});

		dialog.setView(layout);
		dialog.show();

		// The window size is applied after show(), once the dialog window exists; the width is 80%
		// of the screen width, for example 1080 px gives 864 px, and the height wraps the content.
		dialog.getWindow().setLayout(
				(int) (activity.mDisplayMetrics.widthPixels * 0.8f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The host must be an ActivityMain and its application a DriverApp, or the casts throw
	 * ClassCastException; the receiver registered here is paired with the unregister call in
	 * onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = ((ActivityMain) getActivity());
		myApp = (DriverApp) activity.getApplication();

		activity.registerReceiver(receiver, new IntentFilter(
				"action_picture_choice"));

	}

	/**
	 * Rebuilds the three group lists from serviceItemList on every call, so repeated loads do not
	 * pile up duplicates; an item whose type matches none of the three enum names is shown
	 * nowhere. It must run on the UI thread because it changes views.
	 */
	public void setUiValue() {
		// 将serviceItemList分为3个List
		zbfuServiceItemList.clear();
		jyylserviceItemList.clear();
		thqbserviceItemList.clear();
		// A null or empty serviceItemList leaves all three group lists empty, and the loops below
		// then change nothing.
		if (serviceItemList != null) {
			for (ServiceItem s : serviceItemList) {
				if (s.getType().equals(ServiceTypeEnum.zbfw.getEName())) {
					zbfuServiceItemList.add(s);
				} else if (s.getType().equals(ServiceTypeEnum.jyyl.getEName())) {
					jyylserviceItemList.add(s);
				} else if (s.getType().equals(ServiceTypeEnum.thqb.getEName())) {
					thqbserviceItemList.add(s);
				}
			}
		}

		// Writes each item's name into the label at the same index and, only for items the server
		// marks as selected, turns the label orange with white text and sets its flag; for
		// example, with two zbfw items where only the first is selected, zb_tv0 gets a name,
		// orange and zb0Select true, while zb_tv1 gets only its name. Labels of unselected items
		// keep the colours and flags they already had, and items past index 8 are not shown.
		for (int i = 0, j = zbfuServiceItemList.size(); i < j; i++) {
			ServiceItem s = zbfuServiceItemList.get(i);
			if (i == 0) {
				zb_tv0.setText(s.getName());
				if (s.getSelect()) {
					zb_tv0.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					zb0Select = true;
					zb_tv0.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 1) {
				zb_tv1.setText(s.getName());
				if (s.getSelect()) {
					zb1Select = true;
					zb_tv1.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					zb_tv1.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 2) {
				zb_tv2.setText(s.getName());
				if (s.getSelect()) {
					zb2Select = true;
					zb_tv2.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					zb_tv2.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 3) {
				zb_tv3.setText(s.getName());
				if (s.getSelect()) {
					zb3Select = true;
					zb_tv3.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					zb_tv3.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}			
			}
			if (i == 4) {
				zb_tv4.setText(s.getName());
				if (s.getSelect()) {
					zb4Select = true;
					zb_tv4.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					zb_tv4.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 5) {
				zb_tv5.setText(s.getName());
				if (s.getSelect()) {
					zb5Select = true;
					zb_tv5.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					zb_tv5.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 6) {
				zb_tv6.setText(s.getName());
				if (s.getSelect()) {
					zb6Select = true;
					zb_tv6.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					zb_tv6.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 7) {
				zb_tv7.setText(s.getName());
				if (s.getSelect()) {
					zb7Select = true;
					zb_tv7.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					zb_tv7.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 8) {
				zb_tv8.setText(s.getName());
				if (s.getSelect()) {
					zb8Select = true;
					zb_tv8.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					zb_tv8.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
		}

		// Same mapping for the second group, from jyylserviceItemList onto jy_tv0 to jy_tv8.
		for (int i = 0, j = jyylserviceItemList.size(); i < j; i++) {
			ServiceItem s = jyylserviceItemList.get(i);
			if (i == 0) {
				jy_tv0.setText(s.getName());
				if (s.getSelect()) {
					jy0Select = true;
					jy_tv0.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					jy_tv0.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 1) {
				jy_tv1.setText(s.getName());
				if (s.getSelect()) {
					jy1Select = true;
					jy_tv1.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					jy_tv1.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 2) {
				jy_tv2.setText(s.getName());
				if (s.getSelect()) {
					jy2Select = true;
					jy_tv2.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					jy_tv2.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 3) {
				jy_tv3.setText(s.getName());
				if (s.getSelect()) {
					jy3Select = true;
					jy_tv3.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					jy_tv3.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}			
			}
			if (i == 4) {
				jy_tv4.setText(s.getName());
				if (s.getSelect()) {
					jy4Select = true;
					jy_tv4.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					jy_tv4.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 5) {
				jy_tv5.setText(s.getName());
				if (s.getSelect()) {
					jy5Select = true;
					jy_tv5.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					jy_tv5.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 6) {
				jy_tv6.setText(s.getName());
				if (s.getSelect()) {
					jy6Select = true;
					jy_tv6.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					jy_tv6.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 7) {
				jy_tv7.setText(s.getName());
				if (s.getSelect()) {
					jy7Select = true;
					jy_tv7.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					jy_tv7.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
			if (i == 8) {
				jy_tv8.setText(s.getName());
				if (s.getSelect()) {
					jy8Select = true;
					jy_tv8.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
					jy_tv8.setTextColor(activity.getResources().getColor(
							R.color.white_100));
				}
			}
		}

		// Same mapping for the third group, except that a selected item only changes its label's
		// background, not its text colour.
		for (int i = 0, j = thqbserviceItemList.size(); i < j; i++) {
			ServiceItem s = thqbserviceItemList.get(i);
			if (i == 0) {
				th_tv0.setText(s.getName());
				if (s.getSelect()) {
					th0Select = true;
					th_tv0.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
				}
			}
			if (i == 1) {
				th_tv1.setText(s.getName());
				if (s.getSelect()) {
					th1Select = true;
					th_tv1.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
				}
			}
			if (i == 2) {
				th_tv2.setText(s.getName());
				if (s.getSelect()) {
					th2Select = true;
					th_tv2.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
				}
			}
			if (i == 3) {
				th_tv3.setText(s.getName());
				if (s.getSelect()) {
					th3Select = true;
					th_tv3.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
				}			
			}
			if (i == 4) {
				th_tv4.setText(s.getName());
				if (s.getSelect()) {
					th4Select = true;
					th_tv4.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
				}
			}
			if (i == 5) {
				th_tv5.setText(s.getName());
				if (s.getSelect()) {
					th5Select = true;
					th_tv5.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
				}
			}
			if (i == 6) {
				th_tv6.setText(s.getName());
				if (s.getSelect()) {
					th6Select = true;
					th_tv6.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
				}
			}
			if (i == 7) {
				th_tv7.setText(s.getName());
				if (s.getSelect()) {
					th7Select = true;
					th_tv7.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
				}
			}
			if (i == 8) {
				th_tv8.setText(s.getName());
				if (s.getSelect()) {
					th8Select = true;
					th_tv8.setBackgroundColor(activity.getResources().getColor(
							R.color.oranger_font_color));
				}
			}
		}
	}

	/**
	 * A Handler made with the no-argument constructor is bound to the thread that creates the
	 * fragment, so setUiValue runs on that thread when the tasks post WHAT_LOAD_DATA.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Posted by both tasks after they rebuild serviceItemList, including when parsing
			// stopped partway.
			case WHAT_LOAD_DATA:
				log("----loagding---");
				setUiValue();
				break;

			case WHAT_WAIT_FOR_RESPONSE_TIME_OUT:
				String errorMessage = (String) msg.obj;
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Message code shared by the two tasks and mHandler; as a final int with a constant
	 * initialiser, it can be used as a case label above.
	 */
	private final int WHAT_LOAD_DATA = 101;

	/**
	 * Dismisses the shared progress dialog so it does not outlive the activity window, cancels the
	 * initial fetch if it is still held, and undoes the receiver registration made in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (taskGetDataInfo != null) {
			taskGetDataInfo.cancel(true);
			taskGetDataInfo = null;
		}
		activity.unregisterReceiver(receiver);
	}

	/**
	 * 用于提交服务项目（选定与取消）
	 */
	private class TaskSetMemberServiceItem extends
			AsyncTask<Void, Integer, JSONObject> {
		/**
		 * Server id of the tapped item, taken from the group list at the label's index.
		 */
		public int serviceItemId;
		/**
		 * Receives the label's newly flipped flag from the click handler and is sent as the
		 * isCancel query parameter.
		 */
		public boolean isCancel;

		TaskSetMemberServiceItem(int serviceItemId, boolean isCancel) {
			this.serviceItemId = serviceItemId;
			this.isCancel = isCancel;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			Member curMember = myApp.getCurMember();

			String url = "http://203.0.113.10:8880"
					+ "/app/setServiceItem.faces?memberId="
					+ curMember.getId() + "&serviceItemId=" + serviceItemId
					+ "&isCancel=" + isCancel;

			return Utils.doHttpGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled by the user; its listener then cancels the submission,
			// and a cancelled AsyncTask does not call onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在处理，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskSetMemberServiceItem != null) {
								taskSetMemberServiceItem.cancel(true);
							}
						}
					});
		}

		/**
		 * Branches on the reply's "Result" string: empty or "server_error" shows the server error
		 * toast, "network_error" shows the network toast, "OK" with a serviceItemList array
		 * refreshes the screen, and any other value is shown as a long toast. "OK" without a list
		 * changes nothing.
		 */
		protected void onPostExecute(JSONObject result) {

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String resultCode = null;
			try {
				// If the reply has no "Result" key, the JSONException is caught, resultCode stays
				// null, and the empty check below treats it as a server error.
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else {
				if (TextUtils.equals(resultCode, "OK")) {
					if (result.has("serviceItemList")) {
						try {
							JSONArray array = result
									.getJSONArray("serviceItemList");
							// The old list is cleared before parsing, so if an element fails to
							// parse, the list keeps only the items read before it.
							serviceItemList.clear();
							for (int i = 0; i < array.length(); i++) {
								JSONObject json = array.getJSONObject(i);
								ServiceItem serviceItem = new ServiceItem(json);
								log("load serviceItem.getName=="
										+ serviceItem.getName());
								serviceItemList.add(serviceItem);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Placed in finally so the screen is refreshed even when parsing stops
							// early, showing whatever was parsed.
							mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
						}

					}
				} else {
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				}
			}
		}
	}

	/**
	 * 获取所有的服务项目列表以及每项服务有没有被选定
	 */
	private class TaskGetDataInfo extends
			AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			Member curMember = myApp.getCurMember();

			String url = "http://203.0.113.10:8880"
					+ "/app/getServiceItemInfo.faces?memberId="
					+ curMember.getId();

			return Utils.doHttpGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Cancelling this dialog cancels the initial fetch through the taskGetDataInfo field,
			// so no onPostExecute runs and the labels stay blank.
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在处理，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskGetDataInfo != null) {
								taskGetDataInfo.cancel(true);
							}
						}
					});

		}

		/**
		 * Uses the same result-code handling as the submission task; on "OK" with a
		 * serviceItemList array it replaces the whole list and triggers setUiValue.
		 */
		protected void onPostExecute(JSONObject result) {

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else {
				if (TextUtils.equals(resultCode, "OK")) {
					if (result.has("serviceItemList")) {
						try {

							JSONArray array = result
									.getJSONArray("serviceItemList");
							
							// Qualified with the outer class to make clear that the list being
							// rebuilt is the fragment's shared serviceItemList, which setUiValue
							// reads.
							SetServiceItem.this.serviceItemList.clear();
							for (int i=0;i<array.length();i++) {
								JSONObject json = array.getJSONObject(i);
								ServiceItem serviceItem = new ServiceItem(
										json);
								log("load serviceItem.getName=="
										+ serviceItem.getName());
								SetServiceItem.this.serviceItemList
										.add(serviceItem);
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Always posts the refresh once an "OK" reply with a list was
							// received, even if parsing threw partway through.
							mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
						}

					}
				} else {
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				}
			}
		}
	}
}
