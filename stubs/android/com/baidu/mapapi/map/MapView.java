// Stand-in for the Baidu Map SDK's MapView: a plain FrameLayout (no tiles) that holds a
// ZoomControls child from construction on and one BaiduMap. It draws the own position and the
// markers around the map's centre (simple equirectangular projection), pans on drag, zooms with
// the zoom controls and reports a tap on a marker to the map's marker click listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private final int touchSlop;
	private float downX, downY;
	private LatLng downCenter;
	private boolean dragged;

	/**
	 * Only the layout-inflation constructor exists here; the SDK's MapView can also be built in
	 * code from a Context alone.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
		map.view = this;

		ZoomControls zoom = new ZoomControls(context);
		zoom.setOnZoomInClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.animateMapStatus(MapStatusUpdateFactory.zoomTo(map.zoom + 1));
			}
		});
		zoom.setOnZoomOutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.animateMapStatus(MapStatusUpdateFactory.zoomTo(map.zoom - 1));
			}
		});
		addView(zoom, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.RIGHT));
	}

	public BaiduMap getMap() {
		return map;
	}

	/** Lifecycle hooks of the SDK view; the plain view has nothing to pause or release. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	/** Pixels per degree at the current zoom. */
	private float scale() {
		return (float) (256 * Math.pow(2, map.zoom) / 360) * density;
	}

	/** The point shown at the centre: the map's target, else the own position, else a marker. */
	private LatLng center() {
		if (map.target != null)
			return map.target;
		if (map.locationData != null)
			return new LatLng(map.locationData.latitude, map.locationData.longitude);
		for (Overlay o : map.overlays) {
			if (o instanceof Marker && ((Marker) o).getPosition() != null)
				return ((Marker) o).getPosition();
		}
		return null;
	}

	private float x(LatLng center, double longitude) {
		return getWidth() / 2f + (float) (longitude - center.longitude) * scale();
	}

	private float y(LatLng center, double latitude) {
		return getHeight() / 2f - (float) (latitude - center.latitude) * scale();
	}

	private List<Marker> markers() {
		List<Marker> list = new ArrayList<Marker>();
		for (Overlay o : map.overlays) {
			if (o instanceof Marker && ((Marker) o).getPosition() != null)
				list.add((Marker) o);
		}
		Collections.sort(list, new Comparator<Marker>() {
			@Override
			public int compare(Marker a, Marker b) {
				return a.zIndex - b.zIndex;
			}
		});
		return list;
	}

	private Drawable drawableOf(BitmapDescriptor icon) {
		if (icon == null || icon.resId == 0)
			return null;
		try {
			return getResources().getDrawable(icon.resId);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/** Where the icon is drawn: centred above the point; a plain dot is 24dp square around it. */
	private RectF iconBounds(BitmapDescriptor icon, float x, float y) {
		float w = 0, h = 0;
		if (icon != null && icon.view != null) {
			View v = icon.view;
			if (v.getWidth() == 0) {
				v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			}
			w = v.getWidth();
			h = v.getHeight();
		} else {
			Drawable d = drawableOf(icon);
			if (d != null) {
				w = d.getIntrinsicWidth();
				h = d.getIntrinsicHeight();
			}
		}
		if (w <= 0 || h <= 0) {
			float r = 12 * density;
			return new RectF(x - r, y - r, x + r, y + r);
		}
		return new RectF(x - w / 2, y - h, x + w / 2, y);
	}

	private void drawIcon(Canvas canvas, BitmapDescriptor icon, float x, float y, int dotColor) {
		RectF r = iconBounds(icon, x, y);
		if (icon != null && icon.view != null && icon.view.getWidth() > 0) {
			int saved = canvas.save();
			canvas.translate(r.left, r.top);
			icon.view.draw(canvas);
			canvas.restoreToCount(saved);
			return;
		}
		Drawable d = drawableOf(icon);
		if (d != null && d.getIntrinsicWidth() > 0) {
			d.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
			d.draw(canvas);
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(dotColor);
		canvas.drawCircle(x, y, 8 * density, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		LatLng center = center();
		if (center == null)
			return;
		// Direction, enableDirection and the location mode play no part in drawing here; the SDK
		// turns the icon by direction and, in FOLLOWING mode, keeps the map centred on the
		// position, while this center() keeps a set target.
		MyLocationData loc = map.locationData;
		if (map.myLocationEnabled && loc != null) {
			float x = x(center, loc.longitude);
			float y = y(center, loc.latitude);
			// Accuracy circle: metres to degrees of latitude, then to pixels.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(0x40, 0x33, 0x66, 0xFF));
			canvas.drawCircle(x, y, loc.accuracy / 111320f * scale(), paint);
			drawIcon(canvas, map.getLocationConfigeration().customMarker, x, y, Color.BLUE);
		}
		for (Marker m : markers()) {
			drawIcon(canvas, m.icon, x(center, m.getPosition().longitude),
					y(center, m.getPosition().latitude), Color.RED);
		}
	}

	/**
	 * Only one-finger drag and tap are handled; pinch and double-tap zoom, which the SDK's map
	 * view offers, do nothing here, so zoom changes only through the zoom buttons.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LatLng center = center();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			downCenter = center;
			dragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			if (dragged || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
				dragged = true;
				if (downCenter != null) {
					map.target = new LatLng(downCenter.latitude + dy / scale(),
							downCenter.longitude - dx / scale());
					invalidate();
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragged && center != null) {
				List<Marker> list = markers();
				// Topmost first.
				for (int i = list.size() - 1; i >= 0; i--) {
					Marker m = list.get(i);
					RectF r = iconBounds(m.icon, x(center, m.getPosition().longitude),
							y(center, m.getPosition().latitude));
					if (r.contains(event.getX(), event.getY())) {
						map.performMarkerClick(m);
						break;
					}
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
