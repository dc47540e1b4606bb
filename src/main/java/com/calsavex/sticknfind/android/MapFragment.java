/*
 * Shows the registered stickers as markers on the activity's Google map and lets the user step
 * through them, open a sticker's options dialog, reload locations or open the sticker-management
 * dialog. Page visibility drives onCustomResume, which clears the map, requests locations and
 * starts a timer calling redrawStickers every five seconds, and onCustomPause, which stops that
 * timer. redrawStickers posts each view and map change to the UI thread. It keeps markersHash,
 * from sticker key to marker, and markerStickerHash, from marker to sticker, in step with the
 * shared sticker map. drawCircle replaces the single highlight circle held in circle.
 */
package com.calsavex.sticknfind.android;

import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MapFragment extends Fragment {
	private GoogleMap map;
	/**
	 * Static, so the inflated view outlives the fragment instance; onCreateView detaches it from
	 * any old parent first.
	 */
	private static View view;

	private ImageButton leftButton;
	private ImageButton rightButton;
	private ImageButton reloadButton;
	private TextView name;
	private TextView noStickersTV;
	private LinearLayout noLocationStickersLout;
	private ImageButton noLocationStickersButton;
	private Button trackingButton;

	/**
	 * Index into the values of markersHash for the left and right buttons; it wraps at both ends.
	 */
	private int markerPos = 0;

	/**
	 * Keyed by the shared sticker map's key; cleared whenever the map is cleared, so markers are
	 * re-added on the next redraw.
	 */
	private Hashtable<String, Marker> markersHash = new Hashtable<String, Marker>();
	/**
	 * Reverse lookup that lets the info-window click handler find the clicked marker's sticker.
	 */
	private Hashtable<Marker, RegisteredSticker> markerStickerHash = new Hashtable<Marker, RegisteredSticker>();
	private Timer timer;

	private Circle circle;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) parent.removeView(view);
		}
		// Any exception during setup is swallowed, and whatever view was inflated is still
		// returned.
		try {
			view = inflater.inflate(R.layout.map_layout, container, false);

			leftButton = (ImageButton) view.findViewById(R.id.leftButton);
			rightButton = (ImageButton) view.findViewById(R.id.rightButton);
			reloadButton = (ImageButton) view.findViewById(R.id.reloadButton);
			name = (TextView) view.findViewById(R.id.nameTV);
			noStickersTV = (TextView) view.findViewById(R.id.noStickersTV);
			noLocationStickersButton = (ImageButton) view.findViewById(R.id.noLocationStickersButton);
			noLocationStickersLout = (LinearLayout) view.findViewById(R.id.noLocationStickersLout);
			trackingButton = (Button) view.findViewById(R.id.trackingButton);

			trackingButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					if (!Singleton.getInstance().isLoggedIn()) {
						Toast.makeText(Singleton.getInstance().getActivity(), R.string.Please_sign_in_first, Toast.LENGTH_LONG).show();
					} else {
						final ManageStickersDialog dialog = new ManageStickersDialog(Singleton.getInstance().getActivity());
						dialog.show();
						// Uses the same 7/8 by 5/8 share of the activity content area as the other
						// sticker dialogs.
						dialog.getWindow().setLayout(Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8, Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getHeight() * 5 / 8);
					}
				}
			});

			noLocationStickersButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// GONE marks the banner as dismissed by the user; redrawStickers only switches
					// it between VISIBLE and INVISIBLE while it is not GONE.
					noLocationStickersLout.setVisibility(View.GONE);
				}
			});

			leftButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// The order follows the Hashtable's iteration rather than insertion, so it can
					// shift when markers are added or removed.
					Object[] mrks = markersHash.values().toArray();
					if (mrks.length != 0) {
						--markerPos;
						// Steps backwards and wraps: with three markers, position 0 goes to 2.
						if (markerPos < 0) markerPos = mrks.length - 1;
						final Marker marker = (Marker) mrks[markerPos];
						drawCircle(marker);
						marker.showInfoWindow();
						name.setText(marker.getTitle());
						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						builder.include(marker.getPosition());
						// A one-point bounds with zero padding centres the camera on the marker
						// before the animated zoom to 17.
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
						map.moveCamera(cu);
						map.animateCamera(CameraUpdateFactory.zoomTo(17));
					}
				}
			});

			rightButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					Object[] mrks = markersHash.values().toArray();
					if (mrks.length != 0) {
						++markerPos;
						// Steps forwards and wraps: with three markers, position 2 goes back to 0.
						if (markerPos >= mrks.length) markerPos = 0;
						final Marker marker = (Marker) mrks[markerPos];
						drawCircle(marker);
						marker.showInfoWindow();
						name.setText(marker.getTitle());

						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						builder.include(marker.getPosition());
						final LatLngBounds bound = builder.build();
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bound, 0);
						map.moveCamera(cu);
						map.animateCamera(CameraUpdateFactory.zoomTo(17));

					}
				}
			});

			reloadButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// Nothing here redraws; markers are updated by the timer-driven
					// redrawStickers.
					NetworkInterface.getInstance().requestLocations();
				}
			});


			// Set map
			map = ((SupportMapFragment) Singleton.getInstance().getActivity().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				public boolean onMarkerClick(Marker mrk) {
					drawCircle(mrk);
					// Returning false keeps the default behaviour of centring on the marker and
					// opening its info window.
					return false;
				}
			});

			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				public void onMapClick(LatLng point) {
					// The exception is swallowed when no circle has been drawn yet.
					try{ circle.remove(); } catch (Exception e){}
				}
			});
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				public void onInfoWindowClick(final Marker mrk) {
					// Null for any marker that redrawStickers did not record.
					final RegisteredSticker stk = markerStickerHash.get(mrk);
					if (stk != null) {
						final StickerMoreOptionsDialog dialog = new StickerMoreOptionsDialog(Singleton.getInstance().getActivity(), stk);
						dialog.show();
						dialog.getWindow().setLayout(Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8, Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getHeight() * 5 / 8);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dlg) {
								// On dismiss the marker takes the sticker's current name, then the
								// whole map is cleared and the markers are rebuilt from the shared
								// map.
								mrk.setTitle(stk.name);
								map.clear();
								markersHash.clear();
								name.setText(R.string.Left_and_Right_to_Select);
								redrawStickers();
							}
						});
					}
				}
			});

			// Supplies only the info window contents.
			map.setInfoWindowAdapter(new PopupAdapter(inflater));

			// Starts the refresh timer as soon as the view and the map are ready.
			onCustomResume();

		} catch (Exception e) {}
		return view;
	}

	/**
	 * Usually called from the Timer thread, so views and the map are only touched inside
	 * runOnUiThread, while the shared sticker map is read on the calling thread.
	 */
	private void redrawStickers() {
		if (map != null) {
			if (Singleton.getInstance().getRegisteredStickers().isEmpty()) {
				Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
					public void run() {
						noStickersTV.setVisibility(View.VISIBLE);
						// The banner is only hidden here, never shown, and is left alone once the
						// user has set it to GONE.
						if (noLocationStickersLout.getVisibility() != View.GONE) noLocationStickersLout.setVisibility(View.INVISIBLE);
						map.clear();
					}
				});
			} else {
				Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
					public void run() {
						noStickersTV.setVisibility(View.INVISIBLE);
					}
				});
				boolean flag = true;
				Iterator<Map.Entry<String, RegisteredSticker>> it = Singleton.getInstance().getRegisteredStickers().entrySet().iterator();
				while (it.hasNext()) {
					final Map.Entry<String, RegisteredSticker> en = it.next();
					final RegisteredSticker stk = en.getValue();

					// A trackable sticker with a timestamp below 1000 counts as having no known
					// location yet; it gets no marker and turns the no-location banner on.
					if (stk.timeStamp < 1000 && stk.trackable) {
						Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
							public void run() {
								if (noLocationStickersLout.getVisibility() != View.GONE) noLocationStickersLout.setVisibility(View.VISIBLE);
							}
						});
						flag = false;
					} else {
						// The timestamp is read as milliseconds since the epoch and formatted in
						// the default locale, before the task is posted.
						final String date = DateFormat.getDateTimeInstance().format(new Date(stk.timeStamp));

						Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
							public void run() {
								Marker marker = markersHash.get(en.getKey());
								// Stickers that are no longer trackable lose their marker.
								if (!stk.trackable) {
									if (marker != null) {
										marker.remove();
										markersHash.remove(stk.address);
									}
								} else {
									// First sighting: a marker is added and recorded in both
									// lookup tables.
									if (marker == null) {
										marker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)).position(new LatLng(stk.latitude, stk.longitude)).snippet("Last Seen: " + date).title(stk.name));

										markersHash.put(en.getKey(), marker);
										markerStickerHash.put(marker, stk);
									} else {
										marker.setPosition(new LatLng(stk.latitude, stk.longitude));
										marker.setSnippet("Last Seen: " + date);
										marker.setTitle(stk.name);
										// Hiding and reshowing makes an open info window redraw
										// with the new title and snippet.
										if (marker.isInfoWindowShown()) {
											marker.hideInfoWindow();
											marker.showInfoWindow();

											// keep the circle centered on the sticker
											try {
												// Moves the highlight circle with the sticker while
												// its window is open; the exception is swallowed
												// when no circle exists.
												if (stk.latitude != circle.getCenter().latitude || stk.longitude != circle.getCenter().longitude) circle.setCenter(new LatLng(stk.latitude, stk.longitude));
											} catch (Exception e) {}
										}
									}
								}
							}
						});
					}
				}
				// flag stays true only when no trackable sticker lacked a location, in which case
				// the banner is hidden.
				if (flag)
					Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (noLocationStickersLout.getVisibility() != View.GONE) noLocationStickersLout.setVisibility(View.INVISIBLE);
						}
					});
			}
		}
	}

	/**
	 * Removes any previous circle first, so only one highlight from this method is drawn; the new
	 * one has a 40 metre radius, no outline and a fill with alpha 50 of 255.
	 */
	private void drawCircle(Marker marker) {
		try{ circle.remove(); } catch (Exception e){}
		// Instantiates a new CircleOptions object and defines the center and radius
		CircleOptions circleOptions = new CircleOptions().center(marker.getPosition()).radius(40).strokeColor(Color.TRANSPARENT).fillColor(Color.argb(50, 0, 163, 197));
		circle = map.addCircle(circleOptions);
	}


	/**
	 * Does nothing until onCreateView has fetched the map, since setUserVisibleHint can call it
	 * earlier.
	 */
	public void onCustomResume() {
		if (map != null) {
			NetworkInterface.getInstance().requestLocations();
			markersHash.clear();
			// Markers are cleared so the first redraw re-adds every sticker from the shared map.
			map.clear();

			final Location loc = Singleton.getInstance().getLocation();
			// Centres on the device location at zoom 12 only when a location is known.
			if (loc != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 12));

			try {
				timer.cancel();
			} catch (Exception e) {}
			// A cancelled Timer cannot schedule again, so a new one is made; the first redraw runs
			// after 500 ms, then every 5000 ms.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					redrawStickers();
				}
			}, 500L, 5000L);
		}
	}

	public void onCustomPause() {
		try {
			// Throws, and is ignored, when no timer has been started yet.
			timer.cancel();
		} catch (Exception e) {}
	}
	
	@Override 
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    // Ties the refresh timer to page visibility, so sticker markers are only polled while the
	    // page is shown.
	    if (isVisibleToUser) {
	        onCustomResume();
	    } else {
	    	onCustomPause();
	    }
	}
	
	/**
	 * getInfoWindow returns null, so the map draws its default window frame, filled with the
	 * marker's title and snippet from the map_info_window layout.
	 */
	class PopupAdapter implements GoogleMap.InfoWindowAdapter {
		LayoutInflater inflater=null;
		PopupAdapter(LayoutInflater inflater) {
			this.inflater=inflater;
		}
		public View getInfoWindow(Marker marker) {
			return(null);
		}
		public View getInfoContents(Marker marker) {
			View popup=inflater.inflate(R.layout.map_info_window, null);
			TextView title = (TextView)popup.findViewById(R.id.title);
			TextView snippet = (TextView)popup.findViewById(R.id.snippet);
			title.setText(marker.getTitle());
			snippet.setText(marker.getSnippet());
			return(popup);
		}
	}
	
}
