/*
 * Presents two order blocks, named pre and next, in one inflated row. The constructor inflates the
 * layout into this view and caches every text field plus the next-order container. Callers then
 * fill each field through its own setter and may hide the next block. The setters only set text
 * and keep no state of their own.
 */
package com.solnemex.android.beauty.beauty_utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnemex.android.beauty.R;

public class ViewOrderOnDuty extends LinearLayout {
	
	//订单信息Views
	private TextView tvPreOrderAddrStart;
	private TextView tvPreOrderAddrEnd;
	private TextView tvPreOrderPosition;
	private TextView tvPreOrderTime;
	private TextView tvNextOrderTime;
	private TextView tvNextOrderAddrStart;
	private TextView tvNextOrderAddrEnd;
	private TextView tvNextOrderPosition;
	
	private LinearLayout layoutNextOrder;
	
	public ViewOrderOnDuty(Context context) {
		super(context);
		
		// The two-argument inflate with this as root attaches the layout, so findViewById on this
		// view finds its children below.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_order_appointment, this);
		
		//后去预约相关的view
		tvPreOrderTime = (TextView) findViewById(R.id.tv_pre_order_time);
		tvPreOrderAddrStart = (TextView) findViewById(R.id.tv_pre_order_addr_start);
		tvPreOrderAddrEnd = (TextView) findViewById(R.id.tv_pre_order_addr_end);
		tvPreOrderPosition = (TextView) findViewById(R.id.tv_pre_order_position);
		
		//后去已预约相关view
		tvNextOrderTime = (TextView) findViewById(R.id.tv_next_order_time);
		tvNextOrderAddrStart = (TextView) findViewById(R.id.tv_next_order_addr_start);
		tvNextOrderAddrEnd = (TextView) findViewById(R.id.tv_next_order_addr_end);
		tvNextOrderPosition = (TextView) findViewById(R.id.tv_next_order_position);
		
		// Any id missing from the inflated layout leaves its field null, and the matching setter
		// would then throw.
		layoutNextOrder = (LinearLayout) findViewById(R.id.layout_order_next);
	}
	
	public void setPreOrderAddrStart(String txt) {
		tvPreOrderAddrStart.setText(txt);
	}
	public void setPreOrderAddrEnd(String txt) {
		tvPreOrderAddrEnd.setText(txt);
	}
	public void setPreOrderPosition(String pos) {
		tvPreOrderPosition.setText(pos);
	}
	public void setPreOrderTime(String time) {
		tvPreOrderTime.setText(time);
	}
	public void setNextOrderAddrStart(String txt) {
		tvNextOrderAddrStart.setText(txt);
	}
	public void setNextOrderAddrEnd(String txt) {
		tvNextOrderAddrEnd.setText(txt);
	}
	public void setNextOrderPosition(String pos) {
		tvNextOrderPosition.setText(pos);
	}
	public void setNextOrderTime(String time) {
		tvNextOrderTime.setText(time);
	}
	
	/**
	 * INVISIBLE keeps the block's space in the layout, so the row height does not change; nothing
	 * here makes the block visible again.
	 */
	public void hideNextOrder() {
		layoutNextOrder.setVisibility(View.INVISIBLE);
	}
}
