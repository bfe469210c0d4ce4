/*
 * Hosts the map screen: it inflates a layout with the map, zoom controls, a progress bar and
 * buttons for the drawn map section, hints, search, locating and the layer list, and wires each
 * button to its action. Locating runs through a GnssLocationProvider whose fixes arrive in
 * onPosition. A fix is handled either as a one-shot request behind a progress dialog, or as
 * continuous tracking that draws the position on the TRACK_POINT or TRACK_LINES layer and pans the
 * map. The flags singleRequestRunning and trackingRunning are shared by the button handler, the
 * provider callback and stopLocating, and they decide which path a fix takes. initialize supplies
 * the app id that keys every registry and task lookup, and it sets the first map extent once the
 * map has been laid out.
 */
package de.garverex.android.map.ui;

import de.garverex.android.map.R;
import host.MapHost;

import app.gnss.GnssFix;
import app.gnss.GnssLocationProvider;

import app.util.AttributeMap;
import app.util.AttributeRegistry;
import app.util.ConnectionManager;
import app.util.ScaleUtil;
import app.util.TaskModelHelper;
import app.util.ModelLoader;

import app.render.RenderingManager;
import app.render.ScaleUtils;

import app.dataimport.ImportEnvelopeStore;

import app.ui2.UiHelper;

import overlay.GeometryOverlay;
import overlay.RectangleDrawer;

import logging.Logger;
import org.tinylog.Level;
import geom.TransformException;

import drawmenu.DrawMenuDialog;
import drawmenu.ItemSelectListener;

import hint.HintDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

public class CompoundMapView extends FrameLayout implements MapActivityHost, GnssLocationProvider.PositionCallback, ItemSelectListener{

	private MapView mapView = null;
	
	private ProgressBar progressBar = null;
	
	private ZoomControls zoomControls = null;
	private TextView mapInfo = null;
	 
	
	private HintDialog hintDialog;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	
	/**
	 * Both flags are volatile because they are set from click handlers and read in the provider
	 * callback. saveState stores them, and initialize uses them to restart locating.
	 */
	private volatile boolean singleRequestRunning = false;
	private volatile boolean trackingRunning = false;
	
	private GnssLocationProvider locationManager;
	
	private String appId;
	
	/**
	 * Holds the last fix of a single request, so the dialog's positive button can still zoom to it
	 * after the request has ended.
	 */
	private Coordinate lastCoordinate;
	
	/**
	 * Shared by every instance and created lazily by getGeomFactory.
	 */
	private static GeometryFactory geomFactory;
	
	/**
	 * When true, tracking appends fixes to the TRACK_LINES layer instead of replacing the single
	 * TRACK_POINT marker. It also changes the zoom behaviour and the pan margin in onPosition.
	 */
	public volatile boolean trackLines = false;
	
	/**
	 * Red stroke, set up in the constructor, used for both track layers.
	 */
	private Paint paint = new Paint();
	
	/**
	 * Tracking interval in seconds, read from preferences in the constructor. At 0, the locate
	 * button does a single request unless trackLines is set.
	 */
	private int trackInterval = 0;
	
	/**
	 * Stays true until the first tracking fix has been zoomed to by handleLocation. Later fixes
	 * only add points and pan.
	 */
	private boolean firstFix = true;

	private View locateButton;
	/**
	 * With a positive interval or line tracking, a press starts or stops tracking; otherwise it
	 * asks for one position.
	 */
	void onLocateButtonClick(){
		if(this.trackInterval > 0 || trackLines)
			this.toggleTracking(this.trackInterval);
		else
			this.requestSingleLocation();
	}
	
	private GeometryFactory getGeomFactory(){
		if(geomFactory == null){
			geomFactory = new GeometryFactory();
		}
		
		return geomFactory;
	}
	
	private void requestSingleLocation(){
		
		
		GeometryOverlay overlay = this.getMapView().getRenderingManager().getOrCreateLayer("TRACK_POINT", this.paint);
		
		Coordinate[] coordinates = overlay.toCoordinateArray();
		
		// A marker already on the map makes the button work as a toggle: the press removes the
		// marker and does not locate.
		if(coordinates != null && coordinates.length > 0){
			overlay.clear();
			this.getMapView().postInvalidate();
			return;
		}
		
		final Context context = this.getContext();
		// A second press while a single request is pending only shows a toast and disables the
		// button until resetLocateButton runs.
		if(singleRequestRunning){
			UiHelper.showShortToastRes(context, R.string.searching_location);
		
			if(this.locateButton!=null)
				this.locateButton.setEnabled(false);
			
			return;
		}
	
		if(GnssLocationProvider.lacksLocationPermission(context)){
			
			// The context must implement MapHost. Locating starts from the Runnable only after the
			// permission request resolves.
			GnssLocationProvider.requestPermissionThen((MapHost)context, new Runnable(){
				public void run() {
					startSingleLocation(context);
				}
			});
			
		}else
			startSingleLocation(context);
	}
	
	
	private void showProgressDialog(Context context){
		if(this.locateButton!=null)
			this.locateButton.setEnabled(false);
		
		// The dialog is built once and kept until dismissProgressDialog clears it. Later calls
		// only show it again.
		if(this.progressDialog == null){
			this.progressDialog = new ProgressDialog(context);
			this.progressDialog.setTitle(R.string.request_location);
			this.progressDialog.setMessage(context.getString(R.string.searching_location));
			this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
		   			 // Cancel ends the request completely, so a late fix is ignored by onPosition.
		   			 public void onClick(DialogInterface dialog, int whichButton) {
		   				dismissProgressDialog();
		   				stopLocating();
		   				clearLastCoordinate();
		   			 }
		   		    });
			this.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
		   			 // Zooms to the coordinate saved by onPosition when a fix was judged not
		   			 // accurate enough. The button stays hidden until then.
		   			 public void onClick(DialogInterface dialog, int whichButton) {
		   				 handleLocation(lastCoordinate);
		   				 if(!trackingRunning)
		   					resetLocateButton();
		   			 }
		   		    });
			
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
			// AlertDialog.getButton only returns the button once show has built the dialog, so
			// hiding must come after show.
			this.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
		}else{
			if(!this.progressDialog.isShowing())
				this.progressDialog.show();
		}
	}
	
	private void dismissProgressDialog(){
		if(this.progressDialog!=null){
			this.progressDialog.dismiss();
			// Nulling the field makes the next showProgressDialog build a fresh dialog with the
			// positive button hidden again.
			this.progressDialog = null;
		}
	}
	
	private void clearLastCoordinate(){
		this.lastCoordinate = null;
	}
	
	private void resetLocateButton(){
		if(this.locateButton!=null){
			this.locateButton.setEnabled(true);
			this.locateButton.setBackgroundColor(Color.TRANSPARENT);
			
		}
		// Looks up the same locate view as an ImageButton to restore the location icon and stop
		// the rotation started by startLocateAnimation.
		final ImageButton button = findViewById(R.id.locate);
		button.setImageResource(R.drawable.ic_menu_location);
		button.setAnimation(null);
		button.setEnabled(true);
	}
	
	private void requestTracking(Context context, int seconds){
		if(GnssLocationProvider.lacksLocationPermission(context)){
			
			// Copied into a final local so the anonymous Runnable can capture the interval, which
			// startTracking receives in seconds.
			final int milis = seconds;
			
			GnssLocationProvider.requestPermissionThen((MapHost)context, new Runnable(){
				public void run() {
					startTracking(context, milis);
				}
			});
			
		}else
			startTracking(context, seconds);
	}
	
	private void startSingleLocation(Context context){
		// A new provider is created for each start, and stopLocating and onPosition stop the one
		// stored here.
		this.locationManager = new GnssLocationProvider();
		
		if(!checkLocationAvailable(context, this.locationManager))
			return;
		
		this.singleRequestRunning = true;
		this.showProgressDialog(context);

		try{
			// An interval of 0 asks for a single fix. Fixes are delivered to onPosition through
			// this view.
			this.locationManager.startLocationUpdates((Activity)context, true, this.appId, 0, CompoundMapView.this);
		}catch(Exception e){
			// Undoes the dialog and flags set just above so the button becomes usable again.
			this.dismissProgressDialog();
			this.stopLocating();
			UiHelper.showShortToastText(context, "could not start requesting gps: " + e.getLocalizedMessage());
		}
	}
	
	private void startTracking(Context context, int seconds){
		this.locationManager = new GnssLocationProvider();
		
		if(!checkLocationAvailable(context, this.locationManager))
			return;
		
		Logger.log(Level.INFO, "track");
		// Starting tracking takes over from any single request that is still pending.
		this.singleRequestRunning = false;
		this.trackingRunning = true;
		this.startLocateAnimation();

		try{
			this.locationManager.startLocationUpdates((Activity)context, true, this.appId, seconds, CompoundMapView.this);
		}catch(Exception e){
			this.stopLocating();
			UiHelper.showShortToastText(context, "could not activate tracking: " + e.getLocalizedMessage());
		}
	}
	
	private boolean checkLocationAvailable(Context context, GnssLocationProvider locationManager){
		if(locationManager == null){
			UiHelper.showShortToastText(context, "no location manager");
			return false;
		}
		
		// A null or empty map means locating is available. Otherwise only the first entry the
		// map's iterator returns is used, its key picks the toast or dialog shown, and the method
		// reports false in every case.
		final HashMap<Integer, String> status = locationManager.checkAvailabilityFor(context, true, this.appId);
		if(status != null && !status.isEmpty()){
			final Map.Entry<Integer, String> message = status.entrySet().iterator().next();
			if(message.getKey() == 4){
				UiHelper.showShortToastText(context, message.getValue());
				return false;
			}else if(message.getKey() == 1){
				this.showLocationFailedDialog(context);
				return false;
			}else if(message.getKey() == 3){
				this.showLocationSettingsDialog(context);
				return false;
			}else if(message.getKey() == 5){
				this.showNoLocationDialog(context);
				return false;
			}
	
			UiHelper.showShortToastText(context, message.getValue());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Stops fixes and clears both flags, and always re-enables the button. When tracking was
	 * running it also removes the live position: the last vertex of the track line, or the whole
	 * point marker.
	 */
	public void stopLocating(){
		if(this.locationManager!=null)
			this.locationManager.stop();
		
		this.singleRequestRunning = false;
		if(this.trackingRunning){
			this.trackingRunning = false;

			if(trackLines){
				this.mapView.getRenderingManager().getOrCreateLayer("TRACK_LINES", paint).removeLastCoordinate();
			}else
				this.getMapView().getRenderingManager().getOrCreateLayer("TRACK_POINT", this.paint).clear();
			
			this.getMapView().postInvalidate();
		}
		this.resetLocateButton();
	}
	
	protected void toggleTracking(int seconds){
		if(this.trackingRunning)
			this.stopLocating();
		else
			this.requestTracking(getContext(), seconds);		
	}
	
	/**
	 * Returns false only for a null coordinate. A coordinate is added to the track line only while
	 * that layer is visible.
	 */
	private boolean addTrackPoint(Coordinate c){
		if(c == null)
			return false;
		
		if(trackLines){
			GeometryOverlay lines = mapView.getRenderingManager().getOrCreateLayer("TRACK_LINES", paint);
			if(lines.isVisible(null))
				lines.addCoordinate(c);
		}else{
			// add tracking location to map
			GeometryOverlay overlay = mapView.getRenderingManager().getOrCreateLayer("TRACK_POINT", paint);
			// Cleared first so TRACK_POINT never holds more than the newest fix.
			overlay.clear();
			overlay.addCoordinate(c);
		}
		
		return true;
	}
	
	private boolean handleLocation(final Coordinate newCenter){
		
		// The dialog is dismissed even for a null coordinate, so a failed fix never leaves it
		// open.
		dismissProgressDialog();
		
		if(newCenter!=null){
			
			addTrackPoint(newCenter);
			
			// Zooming runs on a separate thread. With line tracking the map zooms around the fix
			// using the value 3000; otherwise it zooms to a point geometry built from the fix.
			new Thread(new Runnable(){
				@Override
				public void run() {
					if(trackLines){
						try {
							getMapView().getViewport().zoomAround(newCenter, 3000);
						} catch (TransformException e) {
							Logger.warn("could not zoom to new center on tracking location");
						}
					}else{
						final Point point = getGeomFactory().createPoint(newCenter);
						getMapView().getViewport().zoomToPoint(newCenter, point);
					}
				}
			}).start();
			// onPosition relies on true to clear firstFix.
			return true;
		}
		
		return false;
	}
	
	private void zoomToInitialEnvelope(MapView mapView, boolean animated){ 
		// The cached task for this app id must hold an Envelope under INITIAL_VIEW on its
		// blackboard.
		final Envelope env = (Envelope)ModelLoader.getCachedTask(this.appId).getBlackboard().getProperties().get("INITIAL_VIEW");
	
		mapView.getViewport().applyExtentNotify(env, animated);
	}
	
	private void zoomToDrawnRect(){
		final RenderingManager renderingManager = this.getMapView().getRenderingManager();
		final GeometryOverlay mapSection = renderingManager.getOrCreateLayer("DRAW_RECT", null);
		
		final Coordinate[] mapSectionCoordinates = mapSection.toCoordinateArray();
		
		// At least two coordinates are needed before anything is zoomed.
		if(mapSectionCoordinates == null || mapSectionCoordinates.length <= 1) 
			return;
	
		this.showHintDialog();
		
		new Thread(new Runnable() {
			public void run() {
				// The section's envelope covers every drawn corner, on either side of 0.
				final Envelope env = new Envelope();
				for (Coordinate coordinate : mapSectionCoordinates) {
					env.expandToInclude(coordinate);
				}
				
				// The drawn rectangle is removed once its envelope has been built, so zooming
				// consumes it.
				renderingManager.removeLayer(mapSection);
				
				if(mapSectionCoordinates.length == 1){
					try {
						getMapView().getViewport().zoomAround(mapSectionCoordinates[0], 500);
					} catch (TransformException e) {
						Logger.warn("could not zoom to single coordinate ");
					}
				}else
					getMapView().getViewport().applyExtentNotify(env, true);
				
			}
		},"zoomToMapSection").start();
	}
	
	
	private void openSearch(){
		final Activity activity = (Activity) getContext();
		// A non-empty stored result list reopens the results screen with request code 1. Otherwise
		// the search form opens with request code 2, unless the task defines no search.
		final List<?> searchResultList = (List<?>) AttributeRegistry.getOrCreate(this.appId).getAttribute("de.garverex.search.last_result");
		
		if(searchResultList != null && searchResultList.size() > 0){
			SearchResultActivity.unlockResults();
			final Intent intent = new Intent(activity, SearchResultActivity.class);
			intent.putExtra("de.garverex.intent.extra.appid", this.appId);
			intent.putExtra("de.garverex.search.show_last_result", true);
			activity.startActivityForResult(intent, 1);
		}else{
			if(TaskModelHelper.isSearchEmpty(ModelLoader.getCachedTask(this.appId))){
				Toast.makeText(activity, R.string.no_search_definition, Toast.LENGTH_LONG).show();
				return;
			}
			
			SearchActivity.unlockSearch();
			final Intent intent = new Intent(activity, SearchActivity.class);
			intent.putExtra("de.garverex.intent.extra.appid", this.appId);
			activity.startActivityForResult(intent, 2);
		}
	}
	
	
	private void openLayerListActivity(){
		final Intent intent = new Intent(getContext(), LayerListActivity.class);
		intent.putExtra("de.garverex.intent.extra.appid", this.appId);
		// The current map scale is passed along with the app id. The list opens with request code
		// 10.
		intent.putExtra("de.garverex.intent.extra.scale", getMapView().getViewport().getMapScale());
		
		LayerListActivity.enableLaunch();
		final Activity activity = (Activity)getContext();
		activity.startActivityForResult(intent, 10);
		activity.overridePendingTransition(R.anim.set_pending, R.anim.fade_out);
	}

	/**
	 * Builds the child views and binds all button listeners. The app id stays null until
	 * initialize runs.
	 */
	public CompoundMapView(final Context context, AttributeSet attrs){
		super(context, attrs);
		
		this.trackInterval = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.key_GnssLocationProvider), 0);
		
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's children become children of this view and
		// findViewById below finds them.
		if(inflater!=null)
			inflater.inflate(R.layout.fragment_map,this,true);
		
		this.mapInfo = this.findViewById(R.id.mapinfo);
		this.mapView = (MapView)this.findViewById(R.id.mapView);
		
		this.progressBar = this.findViewById(R.id.progressBar);
		
		
		
		this.zoomControls = (ZoomControls)this.findViewById(R.id.zoomControls);
		
		// In these zoom controls child 1 is used as zoom in and child 0 as zoom out, and each gets
		// its own icon.
		final View buttonZoomIn = this.zoomControls.getChildAt(1);
		final View buttonZoomOut = this.zoomControls.getChildAt(0);
		buttonZoomIn.setBackgroundResource(R.drawable.ic_zoomin);
		buttonZoomOut.setBackgroundResource(R.drawable.ic_zoomout);
		
		this.mapView.getRenderingManager().setProgressListener(new LoadingProgressListener());
		this.mapView.bindZoomControls(this.zoomControls);
	
		final View drawMenuButton = findViewById(R.id.drawMenuButton);
		drawMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDrawMenu();
			}
		});
		// A long press removes the drawn map section and redraws the map.
		drawMenuButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final RenderingManager renderingManager = getMapView().getRenderingManager();
				final GeometryOverlay layer = renderingManager.getOrCreateLayer("DRAW_RECT", null);
				renderingManager.removeLayer(layer);
				getMapView().postInvalidate();
				Toast.makeText(context, R.string.map_section_removed, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		final View infoButton = findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHintDialog();
			}
		});
		infoButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(context, R.string.map_hints, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		final View searchButton = findViewById(R.id.search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSearch();
			}
		});
		searchButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(context, R.string.menu_open_search, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		this.locateButton = findViewById(R.id.locate);
		this.locateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLocateButtonClick();
			}
		});
		this.locateButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(context, getLocateButtonText(), Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		final View layerButton = findViewById(R.id.layer);
		layerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLayerListActivity();
			}
		});
		layerButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(context, R.string.menu_open_layer_list, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		this.paint.setColor(Color.RED);
		this.paint.setStyle(Paint.Style.STROKE);
		// Density is loaded first because densityScaled depends on it for the 4-pixel stroke
		// width.
		ScaleUtils.loadDensity(context);
		this.paint.setStrokeWidth(ScaleUtils.densityScaled(4f));
	}
	
	/**
	 * Text is chosen in this order: active tracking, then an available interval (formatted into
	 * the text), then no tracking.
	 */
	private String getLocateButtonText(){
		if(this.trackingRunning)
			return this.getContext().getString(R.string.tracking_active);
		else if (this.trackInterval > 0)
			return this.getContext().getString(R.string.tracking_available, this.trackInterval);
		else
			return this.getContext().getString(R.string.no_tracking_available);
	}

	private void startLocateAnimation(){
		ImageButton tracking = findViewById(R.id.locate);
		if(tracking == null)
			return;
		
		// An animation that is already running is left alone, so repeated calls do not restart it.
		Animation a = tracking.getAnimation();
		if(a == null){
			tracking.setImageResource(R.drawable.ic_menu_tracking);
			
			// Before layout the button has width 0. The pivot then falls back to half of the
			// size_32 and size_8 dimensions; for example, a width of 0 gives ax = size_32 / 2.
			int ax = tracking.getWidth()/2;
			int ay = tracking.getHeight()/2;
			
			if(ax <= 0)
				ax = (int)this.getResources().getDimension(R.dimen.size_32)/2;
			
			if(ay <= 0)
				ay = (int)this.getResources().getDimension(R.dimen.size_8)/2;
			// Turns the icon from 0 to 90 degrees every 500 ms and repeats until resetLocateButton
			// clears it.
			a = new RotateAnimation(0f, 90f, ax, ay);
			a.setRepeatCount(Animation.INFINITE);
			a.setDuration(500);
			tracking.startAnimation(a);
		}
		
		
	}
	
	
	public void saveState(Bundle savedInstanceState){
		
		savedInstanceState.putBoolean("isSingleLocationRequestRunning", this.singleRequestRunning);
		savedInstanceState.putBoolean("isLocationTrackRunning", this.trackingRunning);
		
		double zoom = this.mapView.getViewport().getScale();
		Envelope env = this.mapView.getViewport().getEnvelope();
		// Array layout is scale, then centre x, then centre y. initialize reads it back in the
		// same order.
		final double mapViewEnv[] =  new double[] {zoom, env.centre().x, env.centre().y };
		savedInstanceState.putDoubleArray("mapview_env", mapViewEnv);
	}
	
	@Override
	public String getAppId(){
		return this.appId;
	}
	
	@Override
	public void onPosition(GnssFix gnssFix) {
		if(!this.trackingRunning){
			// Outside tracking the provider is stopped after the first fix. Any exception from
			// stopping is ignored so the fix is still handled.
			try{
				if(locationManager!=null)
					this.locationManager.stop();
				
				this.clearLastCoordinate();
			}catch(Exception e){
			}
			
			if(!this.singleRequestRunning){
				this.stopLocating();
				return;
			}
		}
		
		String reqType = null;
		
		if(this.singleRequestRunning)
			reqType = "single request";
	
		if(this.trackingRunning)
			if(reqType == null)
				reqType = "tracking";
			else 
				reqType += " and tracking";
		
		Coordinate coordinate = gnssFix.coordinate;
		
		if(gnssFix.coordinate != null){
			String height = gnssFix.differential && !Double.isNaN(coordinate.z) ? "" + gnssFix.coordinate.z : "-";
			Logger.log(Level.INFO, "location changed: " + reqType +
				", positional accuracy (68% within radius): " + gnssFix.speed + 
				", height accuracy (68% confidence)" + gnssFix.accuracy +
				", easting/rechtswert " + gnssFix.coordinate.x +
				", northing/hochwert " + gnssFix.coordinate.y +
				", altitude " + height +
				", quality " + gnssFix.source);
		}else{
			Logger.log(Level.INFO, "location changed: " + reqType +
					" no coordinates, pdop exceeded " + gnssFix.valid);
		}
			
		if(this.singleRequestRunning){
			this.singleRequestRunning = false;

			// A missing coordinate, NaN, or a zero easting or northing counts as no position. The
			// toast adds the extra text when gnssFix.valid is set.
			if(gnssFix.coordinate == null || gnssFix.coordinate.x == 0 || gnssFix.coordinate.y == 0 || Double.isNaN(gnssFix.coordinate.x) || Double.isNaN(gnssFix.coordinate.y)){
				this.dismissProgressDialog();
				this.clearLastCoordinate();
				
				Context context = this.getContext();
				if(context instanceof Activity){
					String message = context.getString(R.string.no_location_data_available);
					if(gnssFix.valid)
						message += " - " + context.getString(R.string.no_location_data_pdop);
					UiHelper.showShortToastTextAsync((Activity)context, message);
				}
				
				if(!this.trackingRunning)
					this.resetLocateButton();
				
			}else{
			
		        this.lastCoordinate = gnssFix.coordinate;
		        
		        // When speed and heading are both present and speed is greater, the fix is not
		        // zoomed to. The dialog shows the formatted speed and enables the positive button,
		        // and the return also skips the tracking update for this fix.
		        if(gnssFix.speed != null && gnssFix.heading != null && gnssFix.speed > gnssFix.heading){
		        	Context context = this.getContext();
		        	String speed = context.getString(R.string.location_not_accurate_enough);
		        	speed += " (" + ScaleUtil.formatDecimal(gnssFix.speed.floatValue(), 2) + ")";
		        	if(this.progressDialog!=null){
		        		this.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
		        		this.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		        		speed += "\n" + context.getString(R.string.do_zoom_to_last_known_location);
		        		this.progressDialog.setMessage(speed);
		        		this.progressDialog.setIndeterminateDrawable(this.getResources().getDrawable(R.drawable.ic_menu_location));
		        		return;
		        	}
		        }
		        
				this.handleLocation(gnssFix.coordinate);
				
				if(!this.trackingRunning)
					this.resetLocateButton();
			}
		}
		
		if(this.trackingRunning){
			final MapView mapView = this.getMapView();
			
			if(mapView == null)
				return;
			
			if(gnssFix.coordinate != null){
				
				// The button turns red under the same speed-over-heading test and green otherwise.
				if(this.locateButton!=null){
					this.locateButton.setAnimation(null);
					if(gnssFix.speed != null && gnssFix.heading != null && gnssFix.speed > gnssFix.heading)
						this.locateButton.setBackgroundColor(Color.RED);
					else
						this.locateButton.setBackgroundColor(Color.GREEN);
				}
			
				if(this.firstFix){
					if(this.handleLocation(gnssFix.coordinate)){
						this.firstFix = false;
					}
				}else{
					final Coordinate c = gnssFix.coordinate;
					
					this.addTrackPoint(c);
					
					Envelope env = mapView.getViewport().getEnvelope();
					double extendX = env.getWidth();
					double extendY = env.getHeight();
					
					// Shrinks the visible envelope on each side by 35% of its size with line
					// tracking, 10% otherwise. For a 1000-unit-wide view that leaves an inner box
					// 300 or 800 units wide; a fix outside it re-centres a same-sized envelope on
					// the fix.
					env.expandBy(-1d * extendX * (this.trackLines ? 0.35 : 0.1), -1d * extendY * (this.trackLines ? 0.35 : 0.1));
					
					if(env.contains(c))
						mapView.postInvalidate();
					else{
						final Envelope newEnv = new Envelope(c.x - extendX/2, c.x + extendX/2, c.y - extendY/2, c.y + extendY/2);
						
						// Panning runs off the callback thread; a fix inside the inner box only
						// redraws.
						new Thread(()->CompoundMapView.this.zoomToEnvelope(newEnv)).start();
					}
				}
				
			}else{//if coordinate = null
				if(this.locateButton !=null){
					// Without a coordinate the button spins again. After the first fix a toast
					// reports it, and tracking is stopped when gnssFix.valid is false.
					this.startLocateAnimation();
					this.locateButton.setBackgroundColor(Color.TRANSPARENT);
				}
					
				if(!this.firstFix){
					final Context context = this.getContext();
					if(context instanceof Activity){
						String message = context.getString(R.string.no_location_data_available);
						if(gnssFix.valid)
							message += "-" + context.getString(R.string.no_location_data_pdop);
						else
							this.stopLocating();
						UiHelper.showShortToastTextAsync((Activity)context, message);
					}
				}
			}
		}//if(trackingRunning)
	}
	
	/**
	 * Sets the extent and notifies listeners. Any failure is logged and the view stays where it
	 * was.
	 */
	private void zoomToEnvelope(Envelope envelope){
		final MapView mapView = this.getMapView();
		if(mapView != null)
			try{
				mapView.getViewport().setExtentAndNotify(envelope);
			}catch(Exception e){
				Logger.warn("could not zoom to new center on tracking location");
			}
	}
	
	public void showHintDialog(){
		
		// Not shown while the map reports busy. One dialog instance is reused.
		if(this.mapView.isBusy())
			return;
		
		if(this.hintDialog == null)
			this.hintDialog = new HintDialog(this.getContext());
		
		this.hintDialog.show();
	}
	
	public void showDrawMenu(){
		final RenderingManager renderingManager = this.getMapView().getRenderingManager();
		final GeometryOverlay layer = renderingManager.getOrCreateLayer("DRAW_RECT", null);
		
		final Coordinate[] coordinates = layer.toCoordinateArray();
	
		// An existing rectangle is removed and the method calls itself again. The recursion ends
		// once getOrCreateLayer returns a layer with no coordinates, and the dialog reports the
		// chosen item to onItemSelected.
		if(coordinates == null || coordinates.length == 0){
			final DrawMenuDialog dialog = new DrawMenuDialog(this.getContext());
			dialog.setCallback(this, 0);
			dialog.show();
		}else{
			renderingManager.removeLayer(layer);
			showDrawMenu();
		}	
	}
	
	void zoomToInitialView(){
		this.showHintDialog();
		
		new Thread(new Runnable() {
			public void run() {
				// Runs on a named thread with animation, after the hint dialog has been shown.
				zoomToInitialEnvelope(mapView, true);
			}
		},"zoomToInitialView").start();
	}
	
	@Override
	public void onDetachedFromWindow(){
		// Closes dialogs and stops the provider before detaching, so no callback reaches a
		// detached view.
		if(this.alertDialog!= null && this.alertDialog.isShowing()){
			this.alertDialog.dismiss();
			this.alertDialog = null;
		}
		
		this.dismissProgressDialog();
		this.stopLocating();
		this.clearLastCoordinate();
		super.onDetachedFromWindow();
		
	}
	
	@Override
	public void setTitle(int id){
		final Context context = this.getContext();	
		
		// Forwarded only when the host context implements MapActivityHost; otherwise the call does
		// nothing.
		if(context instanceof MapActivityHost)
			((MapActivityHost)context).setTitle(id);
	}
	
	
	private void showLocationFailedDialog(Context context){
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(R.string.gps);
		builder.setMessage(R.string.gps_no_fix);
		// A null listener makes the neutral button just close the dialog.
		builder.setNeutralButton(R.string.create, null);

		builder.create().show();	
	}
	
	private void showNoLocationDialog(Context context){
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(R.string.gps);
		builder.setMessage(context.getString(R.string.no_location_examples,
			 context.getString(R.string.network)));
		builder.setNeutralButton(R.string.create, null);
		
		builder.create().show();
	}
	
	private void showLocationSettingsDialog(final Context context){
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				builder.setTitle(R.string.gps);
				builder.setMessage(R.string.gps_android_settings);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog = null;
						Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						CompoundMapView.this.getContext().startActivity(viewIntent);
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog = null;
					}
				});

				// Kept in alertDialog so onDetachedFromWindow can dismiss it. Both buttons null
				// the field.
				this.alertDialog = builder.create();
    			this.alertDialog.show();	
	}
	
	
	/**
	 * Rendering may report progress from other threads, so each update is posted to the UI thread.
	 * This requires the context to be an Activity.
	 */
	private class LoadingProgressListener implements RenderingManager.ProgressListener{

		@Override
		public void setProgress(final int newProgress) {
	
			((Activity)getContext()).runOnUiThread(new Runnable() {
				public void run() {
					progressBar.setProgress(newProgress*100);
				}
			});
		}

		@Override
		public void setBusy(final boolean busy) {
			
			((Activity)getContext()).runOnUiThread(new Runnable() {
				public void run() {
					if(busy)
						progressBar.setVisibility(ProgressBar.VISIBLE);
					else
						progressBar.setVisibility(ProgressBar.INVISIBLE);
				}
			});
		}
	}

	protected void setZoomControlVisibility(final int visibility){
		this.zoomControls.setVisibility(visibility);
	}

	@Override
	public TextView getMapInfo() {
		return this.mapInfo;
	}

	@Override
	public MapView getMapView() {
		return this.mapView;
	}

	/**
	 * Stores the app id, hides search when the task defines none, and sets the first extent after
	 * layout. Locating is restarted from saved flags only after the layout listener has been
	 * registered.
	 */
	public void initialize(final String appId, final Activity activity, final Bundle savedInstanceState) {
		this.appId = appId;
		
		ImageButton searchButton = findViewById(R.id.search);
		if(TaskModelHelper.isSearchEmpty(ModelLoader.getCachedTask(appId))
				&& searchButton!=null)
			searchButton.setVisibility(View.GONE);

		// The listener removes itself after its first call, so the extent is set once, when the
		// map knows its size.
		this.mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {

				final MapView mapView = (MapView) view;

				if (savedInstanceState != null && savedInstanceState.containsKey("mapview_env")) {
					double[] mapViewEnv = savedInstanceState.getDoubleArray("mapview_env");
					double zoom = mapViewEnv[0];
					// Subtracts half the view's width and height, divided by the saved scale, from
					// the saved centre. For example, scale 2 with width 1000 shifts x by 250.
					Coordinate centre = new Coordinate(mapViewEnv[1] - view.getWidth() / zoom / 2, mapViewEnv[2] - view.getHeight() / zoom / 2);
					mapView.getViewport().setScaleAndCentre(zoom, centre);
					mapView.getViewport().updateTransform();
				} else {
					// no saved state: use the import envelope, the last map envelope or the initial view
					final Envelope env = ImportEnvelopeStore.getImportEnvelope(activity);
					if (ConnectionManager.isMode(activity, appId, ConnectionManager.ConnectionMode.IMPORT)) {
						
						// An import envelope inside the initial view is marked as a drawn
						// rectangle unless one already exists.
						if(TaskModelHelper.isInInitialView(env, appId)){
							
							final GeometryOverlay mapSection = getMapView().getRenderingManager().getOrCreateLayer("DRAW_RECT", null);
							
							if(mapSection.toCoordinateArray().length == 0)
								RectangleDrawer.drawRectangle(mapSection, new Coordinate(env.getMinX(), env.getMinY()), new Coordinate(env.getMaxX(), env.getMaxY()));

							
							double height = env.getHeight();
							double width = env.getWidth();
							double extend = width > height ? width : height;
							// Grows each side by half of the larger dimension: 200 by 100 becomes
							// 400 by 300.
							env.expandBy(extend / 2);
							
							mapView.getViewport().applyExtentNotify(env, false);
						}else{
							zoomToInitialEnvelope(mapView, false);
						}
					}else{
						final AttributeMap attributes = AttributeRegistry.getOrCreate(appId);
						final Envelope lastEnv = (Envelope)attributes.getOrPutAttribute("de.garverex.board.lastenvelope", null);
					
						if(lastEnv!=null){
							// The stored envelope is used once and then removed.
							attributes.remove("de.garverex.board.lastenvelope");
							mapView.getViewport().applyExtentNotify(lastEnv, false);
						}else{
							zoomToInitialEnvelope(mapView, false);
						}
					}					
				}

				mapView.removeOnLayoutChangeListener(this);
				
				final AttributeMap attr = AttributeRegistry.getOrCreate(appId);
				final Geometry geometry = (Geometry)attr.getOrPutAttribute("de.garverex.board.geometry", null);
				final int scale = attr.getOrPutInt("de.garverex.board.scale", -1);
				final Boolean markgeomAttribute = (Boolean)attr.getAttribute("de.garverex.board.markgeom");
				final boolean markgeom = markgeomAttribute != null && markgeomAttribute;
				// Geometry, scale and mark flag are read, then removed, so each handoff is applied
				// once. A zoom happens only with a geometry and a scale of 0 or more.
				attr.remove("de.garverex.board.geometry");
				attr.remove("de.garverex.board.scale");
				attr.remove("de.garverex.board.markgeom");
				if(geometry != null && scale >= 0){
					new Thread(new Runnable() {
						public void run() {
							try {
								mapView.setMarkGeomOnZoom(markgeom);
								mapView.getViewport().zoomToGeometry(geometry, scale);
							} catch (TransformException e) {
								// The mark flag is reset when the zoom fails, so a later zoom does
								// not mark a geometry.
								mapView.setMarkGeomOnZoom(false);
								Logger.log(Level.ERROR, "CompoundMapView onLayoutChange: could not zoom to geometry, " + e.getMessage());
							}
						}
					}).start();		
				}
			}
		});
		
		if(savedInstanceState != null){
			// toggleTracking starts tracking here because trackingRunning is still false.
			if(savedInstanceState.getBoolean("isLocationTrackRunning"))
				this.toggleTracking(this.trackInterval);
			if(savedInstanceState.getBoolean("isSingleLocationRequestRunning"))
				this.requestSingleLocation();
		}
	}

	@Override
	public void onItemSelected(int id){
		this.zoomToDrawnRect();
	}
}
