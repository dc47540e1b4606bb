/*
 * Shows one selected sticker on a radar view and lets the user pick, connect, rename and register
 * stickers. Concentric arcs are drawn into a bitmap behind zoomImage, and a map bar is placed
 * vertically by distance. A 100 ms map timer calls updateMap, and an optional auto-zoom timer
 * nudges the zoom level through the seek bar into zoomTo, which animates the rings.
 * setUserVisibleHint drives onCustomResume and onCustomPause, which start and stop these timers.
 * RadarListDialog pauses the radar timers while it lists stickers and restarts them on dismiss.
 * Selection lives in lastSelectedSticker, which timer threads, button handlers and dialogs all
 * read and replace.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs on both the UI thread and several java.util.Timer threads; most view updates from timers
 * are posted through the activity's runOnUiThread.
 */
public class RadarFragment extends Fragment{

	/**
	 * Radar ring bitmap and its canvas, created once in initZoom after zoomImage has a size;
	 * zoomTo redraws into the same canvas on every animation step.
	 */
	private Bitmap bmp;
	private Canvas canvas;
	private Paint paint;
	private RelativeLayout spotsLayout;
	private Button optionsButton;
	private View mapBar;
	/**
	 * mapNameTV belongs to the detached mapBar built in initMapBar; the other views come from the
	 * fragment layout.
	 */
	private TextView mapNameTV, nameTV, feetTV, tempTV, connectWaitTV, dummyTV;
	private ProgressBar mapProgressBar;
	private ImageView mapSpot, batteryImage, zoomImage, spinImage;
	/**
	 * Each timer is cancelled and replaced on restart; calling cancel while one is still null
	 * throws NullPointerException, which the surrounding empty catch absorbs.
	 */
	private Timer mapUpdateTimer, zoomTimer, autoZoomTimer, clockTimer;
	private Animation animation;
	private RelativeLayout.LayoutParams mapParam;
	private SeekBar zoomSeekBar;
	private TextView zoomTV;
	private ToggleButton autoZoom;
	private Button bothButton;

	
	
	private LinearLayout lightBeepLout;
	private ImageButton infoButton;
	
	/**
	 * Ring spacing and current ring radii; zoomTo shifts the radii and wraps them modulo
	 * maxRadius, so rings appear to move outward or inward.
	 */
	private float stepSize;
	private float[] radius;
	private float maxRadius, tempDis;
	/**
	 * Bottom-centre point of the radar in zoomImage pixels; radarOriginY is also the pixel length
	 * used as the full radar range.
	 */
	private int radarOriginX, radarOriginY;
	private int numCircles;

	/**
	 * Zoom runs from 0 to 70. Every absZoomStep (10) levels halve the visible range, because the
	 * range is 1000/2^(zoomLevel/10): level 0 gives 1000, level 10 gives 500, level 70 gives about
	 * 7.8.
	 */
	private boolean isAutoZoom=true;
	private int absZoomStep=10;
	private int maxZoomLevel=absZoomStep*7, minZoomLevel=0, zoomLevel=minZoomLevel;
	
	/**
	 * Scale from the reference radar drawable to the actual zoomImage size; it takes the larger of
	 * the height ratio and the width ratio.
	 */
	private float deviceYScaleFactor;
	private Button enableRemoteButton;
	/**
	 * Four ring labels; disFactor holds each label's distance from the origin as a fraction of
	 * radarOriginY. Entry 0 stays 0, and initZoom recomputes entries 1 to 3.
	 */
	private TextView[] distanceLabel=new TextView[4];
	private float[] disFactor={0, 0.25f, 0.375f, 0.5f};

	/**
	 * Set only at the end of initZoom; zoomTo and updateMap return early until then, because the
	 * canvas, radii and labels do not exist yet.
	 */
	private boolean zoomInitFlag=false;
	
	/**
	 * Sticker currently shown on the radar, or null; bringToVisualFocus and removeFromVisualFocus
	 * keep its on-radar flag in step.
	 */
	private UiDevice lastSelectedSticker=null;
	
	/**
	 * Nine battery drawables, indexed by battery percent times 8/100.
	 */
	private int[] batterys;


	/**
	 * 0 means labels show percent; any other value shows raw numbers. It is read from the
	 * singleton only in setDistanceLabels.
	 */
	private int radarUnit=0;
	
	
	/**
	 * Sweep in degrees of the waiting clock arc; clockRunning keeps showClock from starting a
	 * second clock timer.
	 */
	private int progress=0;
	private boolean clockRunning=false;
	
	/**
	 * Inflates the radar layout and wires every button. Radar geometry waits for a layout callback
	 * because zoomImage has no size yet at this point.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.radarlayout, container, false);
	    spotsLayout=(RelativeLayout)v.findViewById(R.id.spotsLayout);

	    ImageButton rightButton=(ImageButton)v.findViewById(R.id.rightButton);
	    ImageButton leftButton=(ImageButton)v.findViewById(R.id.leftButton);
	    optionsButton=(Button)v.findViewById(R.id.optionsButton);
	    zoomSeekBar=(SeekBar)v.findViewById(R.id.zoomSeekBar);
	    autoZoom=(ToggleButton)v.findViewById(R.id.autoToggleButton);
	    zoomTV=(TextView)v.findViewById(R.id.zoomTV);
	    zoomImage=(ImageView)v.findViewById(R.id.zoomImage);
	    lightBeepLout=(LinearLayout)v.findViewById(R.id.lightBeepLout);
	    infoButton=(ImageButton)v.findViewById(R.id.infoButton);
	    bothButton=(Button)v.findViewById(R.id.bothButton);
	    nameTV=(TextView)v.findViewById(R.id.nameTV);
	    batteryImage=(ImageView)v.findViewById(R.id.batteryImage);
	    feetTV=(TextView)v.findViewById(R.id.feetTV);   
	    tempTV=(TextView)v.findViewById(R.id.temperatureTV);
	    connectWaitTV=(TextView)v.findViewById(R.id.connectWaitTV);
	    dummyTV=(TextView)v.findViewById(R.id.dummyTV);
	    enableRemoteButton=(Button)v.findViewById(R.id.enableButton);
	    spinImage=(ImageView)v.findViewById(R.id.spinImage);
	    
	    
	    	   
	    
	    // Indexed by updateMap as battery*8/100 capped at 8, so 50% picks b4 and 100% picks b8.
	    batterys=new int[9];
	    	batterys[0]=R.drawable.b0;
	    	batterys[1]=R.drawable.b1;
	    	batterys[2]=R.drawable.b2;
	    	batterys[3]=R.drawable.b3;
	    	batterys[4]=R.drawable.b4;
	    	batterys[5]=R.drawable.b5;
	    	batterys[6]=R.drawable.b6;
	    	batterys[7]=R.drawable.b7;
	    	batterys[8]=R.drawable.b8;
	    
	    
	    
	    	// Opens the registration dialog for the selected sticker, but only when the user is
	    	// signed in and the sticker has a device with an ID.
	    	enableRemoteButton.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View view) {
		        	
		            try {

		            	if(Singleton.getInstance().isLoggedIn()==false)
		            	{
		            		Toast.makeText(Singleton.getInstance().getActivity(), R.string.Please_sign_in_first, Toast.LENGTH_LONG).show();
		            	}
		            	else
		            	if(lastSelectedSticker!=null)
		            	{
			            	if(lastSelectedSticker.getLeSnfDevice()==null||lastSelectedSticker.getLeSnfDevice().mDeviceId==null)
			            	{
			            		Toast.makeText(Singleton.getInstance().getActivity(), R.string.Invalid_sticker_ID, Toast.LENGTH_LONG).show();
			            	}
			            	else
			            	{
							    // The dialog is built on the UI thread and then sized to 7/8 of
							    // the content width, for example 945 px on a 1080 px content view.
							    Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
	
							        @Override
							        public void run() {
	
						            RegisterStickerDialog dig=new RegisterStickerDialog(Singleton.getInstance().getActivity(), lastSelectedSticker);
	
						            dig.show();
						            dig.getWindow().setLayout(Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getWidth()*7/8, LayoutParams.WRAP_CONTENT);
	
							    }
							});
			            	}
		            	}
		        		
		            } catch (Exception e) {

		            }
		        }
		    });	    	    
	    
	    
	    // Cycles forward through local stickers that currently have a device, in the Hashtable's
	    // enumeration order. For example, with three such stickers and the selection at index 2,
	    // the next is (2+1)%3 = 0.
	    rightButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View view) {

			    	Vector<UiDevice> devs=new Vector<UiDevice>();
	            	{
				    	Enumeration<UiDevice> stks=Singleton.getInstance().getLocalStickers().elements();
				    	UiDevice dev;
			    		while(stks.hasMoreElements())
					    {
					    	dev=stks.nextElement();

					    	if(dev.getLeSnfDevice()!=null)
					    	{
								devs.add(dev);
					    	}
					    }	            		
	            	}
			    	
			    	UiDevice nextSelected=lastSelectedSticker;
			    	// With no candidate, nextSelected stays equal to the current selection, so
			    	// enableStickerIfShould does nothing.
			    	if(devs.size()==0)
			    	{
			    		
			    	}
			    	else
			    	if(lastSelectedSticker==null)
			    	{
			    		nextSelected=devs.get(0);
			    	}
			    	else
			    	{
			    		int i=0;
			    		while(i<devs.size()&&devs.get(i)!=lastSelectedSticker)i++;
			    		
			    		// The current selection is not among the candidates, for example because
			    		// it lost its device, so the first candidate is chosen.
			    		if(i==devs.size())
			    		{
			    			nextSelected=devs.get(0);
			    		}
			    		else
			    		{
			    			nextSelected=devs.get((i+1)%devs.size());
			    		}
			    	}

			    	enableStickerIfShould(nextSelected);
	        }
	    });
	    
	    // Same as the right button but steps backward.
	    leftButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View view) {

			    	Vector<UiDevice> devs=new Vector<UiDevice>();
	            	{
				    	Enumeration<UiDevice> stks=Singleton.getInstance().getLocalStickers().elements();
				    	UiDevice dev;
			    		while(stks.hasMoreElements())
					    {
					    	dev=stks.nextElement();

					    	if(dev.getLeSnfDevice()!=null)
					    	{
								devs.add(dev);
					    	}
					    }	            		
	            	}
		        	
			    	
			    	UiDevice nextSelected=lastSelectedSticker;
			    	if(devs.size()==0)
			    	{
			    		
			    	}			    	
			    	else
			    	if(lastSelectedSticker==null)
			    	{
			    		nextSelected=devs.get(0);
			    	}
			    	else
			    	{
			    		int i=0;
			    		while(i<devs.size()&&devs.get(i)!=lastSelectedSticker)i++;
			    		
			    		if(i==devs.size())
			    		{
			    			nextSelected=devs.get(0);
			    		}
			    		else
			    		{
			    			// Adding the size before the modulo keeps the index non-negative: from
			    			// index 0 of 3, (0-1+3)%3 = 2.
			    			nextSelected=devs.get((i-1+devs.size())%devs.size());
			    		}
			    	}
			    	
			    	enableStickerIfShould(nextSelected);
	        }
	    });
	    
	    // Stops the radar timers before showing the list. The dialog constructor stops them too,
	    // and its dismiss listener restarts them.
	    optionsButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View view) {

	            	stopMapUpdateTimer();
	            	stopAutoZoomTimer();
	            	
		        	RadarListDialog dig=new RadarListDialog(Singleton.getInstance().getActivity());
		            dig.show();
		            // Sizes the dialog to 7/8 of the content view's width and height; with
		            // cancelable off, only its own cancel button or dismiss closes it.
		            dig.getWindow().setLayout(Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getWidth()*7/8, Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getHeight()*7/8);

		            dig.setCancelable(false);
	        }
	    });	
	    
	    
	    bothButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View view) {

		        // Sets alert level 3 on the selected sticker's device.
		        lastSelectedSticker.getLeSnfDevice().setAlertLevel(3);
	        }
	    });
	    
	    
	    
		// Seek bar range is 0..70; it starts disabled because auto zoom starts on.
		zoomSeekBar.setMax(maxZoomLevel);
		zoomSeekBar.setEnabled(false);
		// Both dragging and releasing call zoomTo. zoomTo cancels any running animation and starts
		// one only when the level differs, so repeated calls restart it toward the latest value.
		zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				zoomTo(zoomSeekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int r, boolean arg2) {
				zoomTo(r);
			}
			
		});


		// Auto zoom and manual zoom exclude each other: the seek bar is enabled only while the
		// toggle is off, and the auto-zoom timer runs only while it is on.
		autoZoom.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(
					CompoundButton buttonView, boolean isChecked) {
				
				zoomSeekBar.setEnabled(!isChecked);
				
				if(isChecked==true)
				{
					isAutoZoom=true;
					
					startAutoZoomTimer();
				}
				else
				{
					isAutoZoom=false;

					stopAutoZoomTimer();
				}
			}});
		
	    // Shows a settings dialog with cancel and tutorial buttons; the tutorial opens a fixed
	    // address through an ACTION_VIEW intent.
	    infoButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View view) {

	    		try
	    		{
		            final Dialog dialog = new Dialog(Singleton.getInstance().getActivity());
		            
		            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		            dialog.setContentView(R.layout.radar_settings_layout);
		    	    Button cancelButton=(Button)dialog.findViewById(R.id.cancelButton);
		    	    cancelButton.setOnClickListener(new OnClickListener(){
		                @Override
		                public void onClick(View v) {
		                    dialog.dismiss();
		                }});
		    	    
		    	    Button tutButton=(Button)dialog.findViewById(R.id.tutorialButton);
		    	    tutButton.setOnClickListener(new OnClickListener(){
		                @Override
		                public void onClick(View v) {
		    	            
		    	    	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/embed/Ty_Bs8RHsCI"));
		    	    	    startActivity(browserIntent);
		                }});
	
		    	    dialog.show();
		            dialog.getWindow().setLayout(Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getWidth()*7/8, LayoutParams.WRAP_CONTENT);
	    		}
	    		catch(Exception ex)
	    		{
	    			
	    		}

	    		
	        }
	      });

		// Fades the zoom text over 2000 ms and clears it at the end, so "Zooming in/out"
		// disappears after each zoom change.
		animation = AnimationUtils.loadAnimation(Singleton.getInstance().getActivity(), android.R.anim.fade_out);
		animation.setDuration(2000);
		animation.setAnimationListener(new Animation.AnimationListener() {
		    @Override
		    public void onAnimationEnd(Animation animation) {
		    	zoomTV.setText("");
		    }
		    @Override
		    public void onAnimationRepeat(Animation animation) {
		    }
		    @Override
		    public void onAnimationStart(Animation animation) {
		    }
		});		
	    
		
		// The global layout listener fires on every layout pass and is never removed. zoomInitFlag
		// makes initZoom build the geometry only once, on the first pass where zoomImage has a
		// nonzero width.
		ViewTreeObserver vto = zoomImage.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				if(zoomImage.getWidth()!=0)
				{
					initZoom();
				}
			}

		});
		
		// Reset so that a newly inflated view gets its own bitmap and labels on its first layout.
		zoomInitFlag=false;
		
		initMapBar();
	    
	    return v;	    
	}
	
	/**
	 * Fills the four ring labels for zoom level 0. In percent mode, disFactor 0.25 becomes
	 * round(100-25) = "75%"; otherwise it becomes round(0.25*1000*10)/10.0 = "250.0". Before
	 * initZoom creates the labels, the null label throws and the catch swallows it.
	 */
	public void setDistanceLabels()
	{
        try
        {
    		radarUnit=Singleton.getInstance().getRadarUnit();
    		for(int i=0; i<4; i++)
    		{
    			if(radarUnit==0)
    			{
    				distanceLabel[i].setText(Math.round(100.0-disFactor[i]*100.0f*10.0f/10.0)+"%");
    			}
    			else
    			{
    				distanceLabel[i].setText(""+Math.round(disFactor[i]*1000.0f*10.0f)/10.0);
    			}
    		}
        }
        catch(Exception e)
        {
        	
        }		
	}
	
	/**
	 * Every 100 ms, looks at where updateMap last put the map bar. Above the top quarter of the
	 * radar (far sticker) it lowers zoomLevel by one, which widens the range. Below three quarters
	 * (near sticker) it raises it. With radarOriginY 800 the thresholds are 200 and 600.
	 */
	private void startAutoZoomTimer()
	{
		try
		{
			autoZoomTimer.cancel();
		}
		catch(Exception e)
		{

		}
		
		autoZoomTimer=new Timer();
		autoZoomTimer.schedule(new TimerTask() {
		   public void run() {
		        
			   try
			   {
			       int m;
				   if(lastSelectedSticker!=null)
				   {
					   if(mapParam.topMargin<radarOriginY/4)
					   {
						   // Changes go through setProgress so the seek bar's listener calls
						   // zoomTo; limits 0 and 70 are kept by min and max.
						   m=Math.max(minZoomLevel, zoomLevel-1);
						   if(m!=zoomLevel)				   
							   zoomSeekBar.setProgress(m);
					   }					   
					   else
					   if(mapParam.topMargin>radarOriginY*3/4)
					   {
						   m=Math.min(maxZoomLevel, zoomLevel+1);
						   if(m!=zoomLevel)
							   zoomSeekBar.setProgress(m);
					   }
				   }
			   }
			   catch(Exception e)
			   {
				   
			   }

		   }
		}, 0, 100);		
	}
	
	/**
	 * Cancels auto zoom; a null timer is absorbed by the catch.
	 */
	private void stopAutoZoomTimer()
	{
		try
		{
			autoZoomTimer.cancel();
		}
		catch(Exception e)
		{

		}		
	}
	
	
	/**
	 * Builds radar geometry from zoomImage's measured size: nine rings, origin, label positions
	 * and disFactor. It then sets zoomInitFlag, which unlocks zoomTo and updateMap.
	 */
	private void initZoom()
	{
		if(zoomInitFlag==false)
		{	
			numCircles=9;
			radius=new float[numCircles];
			
			bmp=Bitmap.createBitmap(zoomImage.getWidth(), zoomImage.getHeight(), Bitmap.Config.ARGB_4444);
			canvas=new Canvas(bmp);
			paint=new Paint();
			
			paint.setColor(Color.rgb(240, 240, 0));
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			
			// Uses the larger ratio so the geometry follows whichever dimension was stretched more
			// relative to the reference drawable.
			deviceYScaleFactor=Math.max(zoomImage.getHeight()/(float)getResources().getDrawable(R.drawable.radar_top_for_s3).getIntrinsicHeight(), zoomImage.getWidth()/(float)getResources().getDrawable(R.drawable.radar_top_for_s3).getIntrinsicWidth());
			
			float density=(float)(getResources().getDrawable(R.drawable.radar_top_for_s3).getIntrinsicHeight()/442.0);
			// The origin sits 43 reference units, scaled, above the bottom edge, horizontally
			// centred.
			radarOriginY=(int)(zoomImage.getHeight()-deviceYScaleFactor*43.0f*density);
			radarOriginX=(zoomImage.getWidth()/2);
			// Integer division, because both operands are int: radarOriginY 803 gives stepSize
			// 100. Ring i then has radius (i+1)*100, up to 900.
			stepSize=radarOriginY/(numCircles-1);
			
			
		    for(int i=0; i<radius.length; i++)
		    {
		    	radius[i]=(i+1)*stepSize;
		    }        
		    
		     // The extra 1 keeps the largest ring below the wrap limit: 900 < 901.
		     maxRadius=radius[radius.length-1]+1.0f;

		     canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		    for(int i=0; i<radius.length; i++)
		    {
		        paint.setStrokeWidth(4+4*(i%2));
		        RectF oval = new RectF();
		        // The bounding box is 2r wide and r tall, with its bottom on the origin. Sweeping
		        // 90 degrees from -135 draws the upper arc of that flattened ellipse.
		        oval.set(radarOriginX-radius[i], radarOriginY-radius[i], radarOriginX+radius[i], radarOriginY);                      
		        canvas.drawArc(oval, -135, 90, false, paint);        
		        // Shifts each ring outward by one step after drawing, wrapping the outermost: with
		        // step 100, 900 becomes 1000 % 901 = 99. zoomTo starts from these shifted radii.
		        radius[i]=(radius[i]+stepSize)%maxRadius;
		    }
		    
		    int[] rightFactor=new int[4];
		    int[] topFactor;

		    // Label top margins are 43, 86, 129 and 172 scaled units above the bottom. Half the
		    // dummyTV height is subtracted so each label is vertically centred on its mark.
		    topFactor=new int[]{
		    		(int)(zoomImage.getHeight()-deviceYScaleFactor*43.0f*density)-dummyTV.getHeight()/2,
		    		(int)(zoomImage.getHeight()-deviceYScaleFactor*86.0f*density)-dummyTV.getHeight()/2,
		    		(int)(zoomImage.getHeight()-deviceYScaleFactor*129.0f*density)-dummyTV.getHeight()/2,
		    		(int)(zoomImage.getHeight()-deviceYScaleFactor*172.0f*density)-dummyTV.getHeight()/2
		    };
	    	// Right margins measured from the right edge of spotsLayout, each growing by the
	    	// label's horizontal offset from centre.
	    	rightFactor[0]=(int)(zoomImage.getWidth()/2.0+deviceYScaleFactor*61.0*density);
	    	rightFactor[1]=(int)(zoomImage.getWidth()/2.0+deviceYScaleFactor*87.5*density);
	    	rightFactor[2]=(int)(zoomImage.getWidth()/2.0+deviceYScaleFactor*115.5*density);
	    	rightFactor[3]=(int)(zoomImage.getWidth()/2.0+deviceYScaleFactor*143.5*density);
		    
		    int x, y;
		    // Starts at 1 because label 0 lies at the origin's height, so its disFactor stays 0.
		    // For the others, the offsets cancel the centring: y is the scaled height, and x is
		    // the scaled horizontal offset from the origin.
		    for(int i=1; i<4; i++)
		    {
		    	y=(radarOriginY-(topFactor[i]+dummyTV.getHeight()/2));
		    	x=(rightFactor[i]-radarOriginX);
		    	disFactor[i]=(float)(Math.sqrt(x*x+y*y)/(float)radarOriginY);
		    }		    
		    
		    for(int i=0; i<4; i++)
		    {
			    distanceLabel[i]=new TextView(Singleton.getInstance().getActivity());
			     distanceLabel[i].setTextSize(12.0f);
			     
				distanceLabel[i].setMaxLines(1);
			    RelativeLayout.LayoutParams l1 =new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			    l1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    l1.topMargin=topFactor[i];
			    l1.rightMargin=rightFactor[i];
			    spotsLayout.addView(distanceLabel[i], l1);
			    
			    distanceLabel[i].setTextColor(Color.WHITE);
		    }
		    
		    // The background is set on the UI thread; initZoom itself runs from the layout
		    // callback.
		    Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	zoomImage.setBackgroundDrawable(new BitmapDrawable(bmp));
			    }
			});	    

			setDistanceLabels();
		    
			zoomInitFlag=true;
		}
		
	}
	
	/**
	 * Animates the zoom toward level one step per 100 ms tick. Each step moves zoomLevel by ±1,
	 * shifts every ring 20 px (outward on zoom-in), redraws the bitmap and rewrites the labels for
	 * the new range.
	 */
	final private void zoomTo(final int level)
	{
		
		if(zoomInitFlag==false)
		{
			return;
		}
		
	    try
	    {
	    	// Stops any earlier animation first, so only one zoom timer moves zoomLevel at a time.
	    	zoomTimer.cancel();
	    }
	    catch(Exception e)
	    {
	    	
	    }
		
	    
		if(level==zoomLevel)
		{
		}
		else
		{
	        Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
		        	// A higher level means a smaller range, so it is labelled zooming in.
		        	if(zoomLevel<level)
		        	{
		        		zoomTV.setText(R.string.Zooming_in);
		        	}
		        	else
		        	{
		        		zoomTV.setText(R.string.Zooming_out);
		        	}
		        	
		        	zoomTV.startAnimation(animation);
			    }
			});
			final Timer timer=new Timer();
			zoomTimer=timer;
			zoomTimer.schedule(new TimerTask() {
			   		public void run() {
	
			   			// Handles the case where an earlier run already reached level: step
			   			// becomes 0, and the tick redraws once before stopping.
			   			if(zoomLevel==level)
			   			{
			   				timer.cancel();
			   			}
			   			
				        final int step=level>zoomLevel?1:level<zoomLevel?-1:0;
					    zoomLevel=zoomLevel+step;
					    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
					    
					    for(int i=0; i<radius.length; i++)
					    {
				    		// Adding maxRadius before the modulo keeps the result non-negative
				    		// when zooming out. With maxRadius 901, radius 10 becomes 10-20+901 =
				    		// 891 % 901 = 891.
				    		radius[i]=(radius[i]+step*20)+maxRadius;
					    	radius[i]=radius[i]%maxRadius;
					    	paint.setStrokeWidth(4+4*(i%2));
					        RectF oval = new RectF();
					        oval.set(radarOriginX-radius[i], radarOriginY-radius[i], radarOriginX+radius[i], radarOriginY);                      
					        canvas.drawArc(oval, -135, 90, false, paint);        
					    }
	
				        Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
						    	zoomImage.setBackground(new BitmapDrawable(bmp));
								for(int i=0; i<4; i++)
							    {
								    float num;
									if(radarUnit==0)
									{
										// Range shrinks by 2^(zoomLevel/10). For disFactor 0.25 at
										// level 10, percent mode shows 100-12.5 = 87.5%, and
										// number mode shows 1000*0.25/2 = 125.0.
										num=(float) (100.0-disFactor[i]*100.0/Math.pow(2, (double)zoomLevel/(double)absZoomStep));
									}
									else
									{
										num=(float) (1000*disFactor[i]/Math.pow(2, (double)zoomLevel/(double)absZoomStep));
									}
	
								    distanceLabel[i].setText(""+Math.round(10.0f*num)/10.0+(radarUnit==0?"%":""));
							    }
						    }
						});
				        
				   		// Stops the timer once the step just taken reached the target.
				   		if(zoomLevel==level)
			   			{
			   				timer.cancel();
			   			}
				   		
			   		}
			   }, 0, 100);
		}
	}

	/**
	 * Moves the on-radar flag from the previous selection to newSticker; newSticker must not be
	 * null.
	 */
	public void bringToVisualFocus(UiDevice newSticker)
	{
		if(lastSelectedSticker!=null)
		{
			lastSelectedSticker.removeFromRadar();
		}
		lastSelectedSticker=newSticker;
		lastSelectedSticker.putOnRadar();
	}
	
	/**
	 * Clears the selection only if oldSticker is the selected one; errors, including a null
	 * argument, are swallowed.
	 */
	public void removeFromVisualFocus(UiDevice oldSticker)
	{
		try
		{
			oldSticker.removeFromRadar();

			if(lastSelectedSticker==oldSticker)
			{
				lastSelectedSticker=null;
			}			
		}
		catch(Exception ex)
		{
			
		}

	}
	
	/**
	 * Switches the radar to newSticker; nothing happens for null or for the current selection.
	 * Every other local sticker without a leash is disconnected and taken off the radar right
	 * away. If a leash sticker exists, connecting waits for the user's confirmation.
	 */
	private void enableStickerIfShould(final UiDevice newSticker)
	{
    	if(newSticker!=lastSelectedSticker&&newSticker!=null)
    	{
    		UiDevice onLeash=null;
    		
	    	Enumeration<UiDevice> devs=Singleton.getInstance().getLocalStickers().elements();
	    	UiDevice dev;
	    	while(devs.hasMoreElements())
		    {
		    	dev=devs.nextElement();

		    	// the newly selected sticker is skipped, except on API level 18
		    	if(dev==newSticker&&Build.VERSION.SDK_INT!=18)
		    	{
		    		
		    	}
		    	else
		    	if(dev.isLeash())
		    	{
		    		// If several stickers have a leash, only the last one in enumeration order is
		    		// kept and offered in the dialog.
		    		onLeash=dev;
		    	}
		    	else
		    	{
	        		Singleton.getInstance().getServiceMainHandler().disconnect(dev);
	        		Singleton.getInstance().getRadarFragment().removeFromVisualFocus(dev);
		    	}
		    }	  
	    	
	    	final UiDevice onLeashFin=onLeash;
	    	// Disconnections above have already happened, so pressing Cancel leaves the non-leash
	    	// stickers disconnected. If the previous selection was among them, it is also cleared
	    	// from the radar.
	    	if(onLeash==null)
	    	{
	    		Singleton.getInstance().getServiceMainHandler().connect(newSticker);
	    		bringToVisualFocus(newSticker);
	    	}
	    	else
	    	{
	    	      new AlertDialog.Builder(Singleton.getInstance().getActivity())
	    		   .setTitle(R.string.Leash_Alert)
	    		   .setMessage(getString(R.string.This_will_disable_the_leash_on)+" "+onLeash.getLocalName()+". "+getString(R.string.Please_confirm))
	    		   .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					   // Confirmation order: stop the leash, then disconnect it and drop it from
					   // the radar, then connect and focus the new sticker.
					   public void onClick(DialogInterface dialog, int which) {
						    
					    	onLeashFin.stopLeash();
	    	        		Singleton.getInstance().getServiceMainHandler().disconnect(onLeashFin);
	    	        		Singleton.getInstance().getRadarFragment().removeFromVisualFocus(onLeashFin);
						    
		        		    Singleton.getInstance().getServiceMainHandler().connect(newSticker);
		    		   		bringToVisualFocus(newSticker);
		    	            dialog.cancel();
					   }
					})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {

				            dialog.cancel();
				            
					   }
					})					
					.show();
		    }
    	}
	}
	
	/**
	 * Takes oldSticker off the radar; nothing happens for null. A sticker with a leash is
	 * disconnected only after the user confirms stopping the leash.
	 */
	private void disableStickerIfShould(final UiDevice oldSticker)
	{
		if(oldSticker!=null)
		{
	    	if(oldSticker.isLeash()==false)
	    	{
        		Singleton.getInstance().getServiceMainHandler().disconnect(oldSticker);
		   		removeFromVisualFocus(oldSticker);
	    	}
	    	else
	    	{
	    	      new AlertDialog.Builder(Singleton.getInstance().getActivity())
	    		   .setTitle(R.string.Leash_Alert)
	    		   .setMessage(getString(R.string.This_will_disable_the_leash_on)+" "+oldSticker.getLocalName()+". "+getString(R.string.Please_confirm))
	    		   .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
						    
		    	        	oldSticker.stopLeash();
	    	        		Singleton.getInstance().getServiceMainHandler().disconnect(oldSticker);
					   		removeFromVisualFocus(oldSticker);
		    	            dialog.cancel();
					   }
					})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {

				            dialog.cancel();
				            
					   }
					})					
					.show();
	    	}
		}
	}
	
	/**
	 * Called every 100 ms from the map timer; returns until initZoom has run, then does all of its
	 * work on the UI thread.
	 */
	private void updateMap()
	{
		if(zoomInitFlag==false)
		{
			return;
		}
		
	    Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	
			    try
			    {
			    	// Reads the selection once so a concurrent change cannot split this refresh
			    	// between two stickers.
			    	final UiDevice dev=lastSelectedSticker;
			    	
			    	if(dev==null)
			    	{
			    		try
			    		{
			    			// With nothing selected the bar is detached and the prompt shown;
			    			// removing a view that is not attached does nothing.
			    			spotsLayout.removeView(mapBar);
			    		}
			    		catch(Exception ex)
			    		{
			    			
			    		}
			    		feetTV.setText("");
			    		nameTV.setText(R.string.Left_and_Right_to_Select);
		    			lightBeepLout.setVisibility(View.INVISIBLE);
			    		connectWaitTV.setVisibility(View.INVISIBLE);
			    		
			    		hideClock();
			    	}
			    	else
				    {
				    	dev.requestRegisterationStatus();
				    	UiDevice.RegisterationStatus status= dev.getRegisterationStatus();
				    	
				    	// The alerted flag is set inside showRegisterAlert, so later ticks skip
				    	// the alert.
				    	if(status==UiDevice.RegisterationStatus.NOT_REGISTERED&&dev.isRegisterationAlerted()==false)
				    	{
				    		showRegisterAlert(dev);
				    	}
				    	
				    	mapNameTV.setText(dev.getLocalName());
				    	nameTV.setText(dev.getLocalName());
					    
					    
					    double m;
					    m=dev.getDistance();
					    
					    // Clamps the distance to 0..994 before placing the bar.
					    if(m>994)
					    	m=994;
					    else if(m<0)
					    	m=0;
					    
						tempDis=(float)m;
					    
					    double maximum=1000.0/Math.pow(2, (double)zoomLevel/(double)absZoomStep);
					    
					    m=maximum-m;
					    
					    
					    
					    // Places the bar by the remaining fraction of the range. At zoom 0,
					    // distance 250, radarOriginY 800 and bar height 40: (750/1000)*800-20 =
					    // 580. At higher zooms, distances beyond the range give a negative margin,
					    // which is not clamped.
					    mapParam.topMargin=(int)(m/maximum*radarOriginY)-mapBar.getHeight()/2;
					    
					    
					    // Only at level 0 is a negative margin reset to 0, keeping the far end of
					    // the full range at the top edge.
					    if(zoomLevel==minZoomLevel&&mapParam.topMargin<0)
					    {
					    	mapParam.topMargin=0;
					    }
					    
					    mapParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					    // Right margin of half the layout width puts the bar's right edge at the
					    // horizontal centre.
					    mapParam.rightMargin=spotsLayout.getWidth()/2;
					    
					    mapBar.setLayoutParams(mapParam);
					    
					    
					    mapProgressBar.setVisibility(getDeviceSpotVisibility(dev));
					    mapSpot.setImageResource(getDeviceSpotDrawable(dev));
					    
					    if(dev.getLeSnfDevice()!=null&&dev.getLeSnfDevice().isConnected()&&dev.getLeSnfDevice().isSyncFeedActive())
					    {
						    lightBeepLout.setVisibility(View.VISIBLE);
					    }
					    else
					    {
						    lightBeepLout.setVisibility(View.INVISIBLE);
					    }
					    
					    
					    // The register button shows only for a sticker with a device ID whose MAC
					    // is not yet among the registered stickers.
					    if(dev.getLeSnfDevice()==null||Singleton.getInstance().getRegisteredStickers().containsKey(dev.getMacAddress())||dev.getLeSnfDevice().mDeviceId==null)
					    {
					    	enableRemoteButton.setVisibility(View.INVISIBLE);
					    }
					    else
					    {
					    	enableRemoteButton.setVisibility(View.VISIBLE);
					    }
					    
					    
					    // The waiting clock runs while there is no device, no connection or no
					    // active sync feed; showClock and hideClock ignore repeated calls.
					    if(dev.getLeSnfDevice()==null||dev.getLeSnfDevice().isConnected()==false||dev.getLeSnfDevice().isSyncFeedActive()==false)
					    {
					    	connectWaitTV.setText(R.string.Trying_to_wake_the_sticker);
					    	connectWaitTV.setVisibility(View.VISIBLE);
					    	showClock();
					    }
					    else
					    {
					    	connectWaitTV.setVisibility(View.INVISIBLE);
					    	hideClock();
					    }
					    
						  
					    
					    
					    if(dev.getBattery()==-1)
					    {
					    	batteryImage.setImageResource(R.drawable.na);
					    }
					    else
					    {
					    	// Example: battery 60 gives 60*8/100 = 4.8, truncated to index 4.
					    	// Above 100 is capped at index 8.
					    	batteryImage.setImageResource(batterys[(int)Math.min(batterys.length-1, dev.getBattery()*8.0/100.0)]);
					    }
					    
					    
					    if(dev.getTemperature()==-1)
					    {
					    	tempTV.setText("");
					    }
					    else
					    {
						    
					    	if(Singleton.getInstance().getTemperatureUnit()==0)
					    	{
					    		// Temperature unit 0 converts to Fahrenheit: 20 °C gives 1.8*20+32
					    		// = 68 °F.
					    		tempTV.setText(Integer.toString((int)(1.8*dev.getTemperature()+32.0))+"° F");
					    	}
					    	else
					    	{
					    		tempTV.setText(Integer.toString(dev.getTemperature())+"° C");
					    	}
					    }


					    if(radarUnit==0)
					    {
					    	// Percent mode shows the unused share of 1000: distance 250 gives
					    	// 75.0%.
					    	tempDis=100-(tempDis*100.0f/1000.0f);
					    	tempDis=Math.round(tempDis*10.0f)/10.0f;
							feetTV.setText(tempDis+"%");	
					    }
					    else
					    {
					    	tempDis=Math.round(tempDis*10.0f)/10.0f;
							feetTV.setText(""+tempDis);	
					    }


				    	try
				    	{
				    		// Adds the bar on every tick. Once it has a parent, addView throws
				    		// IllegalStateException, which is swallowed, so the bar stays
				    		// attached.
				    		spotsLayout.addView(mapBar);
				    	}
				    	catch(Exception ex)
				    	{
				    		
				    	}
				    }
			    }
			    catch(Exception ex)
			    {
			    	
			    }


		    }
		});		

	}
	
    /**
     * Inflates the map bar without a parent; updateMap attaches and positions it, and mapParam is
     * reused so the auto-zoom timer can read the last topMargin.
     */
    private void initMapBar()
    {
	    mapBar=((LayoutInflater)Singleton.getInstance().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device_map_item, null);
		mapNameTV=(TextView)mapBar.findViewById(R.id.nameTV);
		mapSpot=(ImageView)mapBar.findViewById(R.id.statusImage);
		mapProgressBar=(ProgressBar)mapBar.findViewById(R.id.progressBar);
		mapParam=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    
	/**
	 * Replaces the map timer with a new one that calls updateMap immediately and then every 100
	 * ms.
	 */
	private void restartMapUpdateTimer()
	{

		try
		{
			mapUpdateTimer.cancel();
		}
		catch(Exception e)
		{

		}

		mapUpdateTimer=new Timer();
		mapUpdateTimer.schedule(new TimerTask() {
		   public void run() {
		        
		        updateMap();

		   }
		}, 0, 100);
		
	}
	
    private void stopMapUpdateTimer()
    {
		try
		{
			mapUpdateTimer.cancel();
		}
		catch(Exception e)
		{

		}
    }

	/**
	 * Pausing lowers the connection speed, lets the screen sleep and stops the map, auto-zoom and
	 * clock animations.
	 */
	public void onCustomPause()
	{		
		if(Singleton.getInstance().getServiceMainHandler()!=null)
		{
			Singleton.getInstance().getServiceMainHandler().setConnectionSpeed(Singleton.SPEED_SLOW);
		}
		
		Singleton.getInstance().getActivity().keepScreenOn(false);
    	stopMapUpdateTimer();
    	stopAutoZoomTimer();
	
		hideClock();
	}
	/**
	 * Resuming raises the connection speed and keeps the screen on. It takes the first sticker
	 * flagged on radar, in enumeration order, as the selection. If none is flagged, the previous
	 * selection is kept.
	 */
	public void onCustomResume()
	{
		if(Singleton.getInstance().getServiceMainHandler()!=null)
		{
			Singleton.getInstance().getServiceMainHandler().setConnectionSpeed(Singleton.SPEED_HIGH);
		}
		
		Singleton.getInstance().getActivity().keepScreenOn(true);
		
    	Enumeration<UiDevice> devs=Singleton.getInstance().getLocalStickers().elements();
    	UiDevice dev;
    	while(devs.hasMoreElements())
	    {
	    	dev=devs.nextElement();

	    	if(dev.isOnRadar())
	    	{
	    		lastSelectedSticker=dev;
	    		break;
	    	}
	    }	        	

	    restartMapUpdateTimer();
		
		if(isAutoZoom)
		{
			startAutoZoomTimer();
		}
	}

	/**
	 * The hint from the pager drives resume and pause, so the radar timers run only while this
	 * page is visible to the user.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    if (isVisibleToUser) {
	    	onCustomResume();
	    }
	    else
	    {
	    	onCustomPause();
	    }
	}
	
	/**
	 * Lists stickers in three sections: online (has a device), not seen (no device) and new
	 * (discovered, not yet local). While it is open a scan runs and the radar timers are stopped.
	 * Dismissing it reverses both.
	 */
	private class RadarListDialog extends Dialog
	{
		private Button disconnectButton, cancelButton;
	    /**
	     * One row per MAC address, created on first sight and reused; each refresh moves the row
	     * between sections instead of inflating a new one.
	     */
	    private Hashtable<String, View> bars=new Hashtable<String, View>();
	    private LinearLayout onlineLout, newLout, notSeenLout;
		private Timer listUpdateTimer;
	    
		public RadarListDialog(Activity context) {
			
			super(context);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		    setContentView(R.layout.radar_list_layout);
		    disconnectButton=(Button)findViewById(R.id.disconnectButton);
		    cancelButton=(Button)findViewById(R.id.cancelButton);
		    onlineLout=(LinearLayout)findViewById(R.id.onlineLout);
		    newLout=(LinearLayout)findViewById(R.id.newLout);
		    notSeenLout=(LinearLayout)findViewById(R.id.notSeenLout);
		    
		    cancelButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    dismiss();
                }});
		    
		    // Restores the radar state on any dismissal: list timer off, scan stopped, map timer
		    // restarted and auto zoom restarted if enabled.
		    setOnDismissListener(new OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface dialog) {
					stopListUpdateTimer();
					restartMapUpdateTimer();
		    		Singleton.getInstance().getServiceMainHandler().stopScan(8, null);

					if(isAutoZoom)
					{
						startAutoZoomTimer();
					}					
				}});
		    
		    
		    disconnectButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {

					    	// Disconnects the selected sticker, possibly after a leash
					    	// confirmation, then restarts the list timer so rows refresh at once.
					    	if(lastSelectedSticker!=null)
					    	{
					    		disableStickerIfShould(lastSelectedSticker);
					    		restartListUpdateTimer();
					    	}
		        }
		    });	    

			stopMapUpdateTimer();
			stopAutoZoomTimer();

			restartListUpdateTimer();
			
			Singleton.getInstance().getServiceMainHandler().startScan(8, null);
		}
		
	    /**
	     * Creates a sticker's row and records it in bars before any section holds it. Tapping a
	     * row in the new section first promotes the sticker to the local set and commits it.
	     */
	    private void initListBar(final UiDevice dev)
	    {
		    final View bar=((LayoutInflater)Singleton.getInstance().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device_radar_list_item, null);
	    	bars.put(dev.getMacAddress(), bar);
		    
			Button nameButton=(Button)bar.findViewById(R.id.nameButton);

			nameButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View arg0) {
					
					if(bar.getParent()==newLout)
					{
				    	Singleton.getInstance().getLocalStickers().put(dev.getMacAddress(), dev);
				    	Singleton.getInstance().getNewStickers().remove(dev.getMacAddress());
				    	dev.commit();						
					}
					
					
					// Tapping toggles radar state: a sticker on the radar is disconnected. An
					// unseen one only shows a toast. Any other becomes the selection.
					if(dev.isOnRadar())
					{
						disableStickerIfShould(dev);
					}
					else
			    	{
						if(bar.getParent()==notSeenLout)
						{
					    	try
				    		{
				    			Toast.makeText(Singleton.getInstance().getActivity(), R.string.You_can_not_connect_to_an_out_of_range_sticker, Toast.LENGTH_SHORT).show();
				    		}
				    		catch(Exception e)
				    		{
				    			
				    		}
						}
						else
						{
							enableStickerIfShould(dev);
						}
			    	}

			    	
					// A restarted list timer fires at once, so the row colours reflect the change
					// without a 2 s wait.
					restartListUpdateTimer();
				}});
			
			
			nameButton.setOnLongClickListener(new OnLongClickListener(){

				@Override
				public boolean onLongClick(View arg0) {

					final AlertDialog.Builder builder = new AlertDialog.Builder(Singleton.getInstance().getActivity());
					builder.setTitle(R.string.Rename_sticker);

					final EditText input = new EditText(Singleton.getInstance().getActivity());
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					builder.setView(input);

					builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() { 
					    @Override
					    public void onClick(DialogInterface dig, int which) {
					    	
					    	// An empty name leaves the sticker unchanged.
					    	if(input.getText().toString().equals(""))
					    	{
					    		
					    	}
					    	else
					    	{
						        dev.setLocalName(input.getText().toString());
						        dev.commit();
	
						        dig.cancel();
	
						        restartListUpdateTimer();
					    	}
					    }
					});
					builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dig, int which) {
							dig.cancel();
					    }
					});

					builder.show();
					
					// Consumed, so the press does not also click the name and connect the sticker.
					return true;
				}});
		}
		
		/**
		 * Every 2000 ms, refreshes rows for local stickers, removes from the new section rows
		 * whose MAC is no longer among new stickers, then refreshes rows for new stickers. Each
		 * row change is posted to the UI thread.
		 */
		private void restartListUpdateTimer()
		{
			try
			{
				listUpdateTimer.cancel();
			}
			catch(Exception ex)
			{
				
			}
			
			listUpdateTimer=new Timer();
			listUpdateTimer.schedule(new TimerTask() {
			   public void run() {
				   
			    	Enumeration<UiDevice> devs=Singleton.getInstance().getLocalStickers().elements();
			    	UiDevice dev;
				    while(devs.hasMoreElements())
				    {
				    	dev=devs.nextElement();
				    	
				    	updateListBarLocal(dev);
				    }
				    
				    
				    Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	
					    	Enumeration<String> macs=bars.keys();
					    	String mac;
						    while(macs.hasMoreElements())
						    {
						    	mac=macs.nextElement();

					    		
						    	if(Singleton.getInstance().getNewStickers().containsKey(mac)==false)
						    	{
						    		
						    		try
						    		{
						    			newLout.removeView(bars.get(mac));
						    		}
						    		catch(Exception ex)
						    		{
						    			
						    		}						    		
						    		
						    	}
						    }
					    }
				   });
				    
				    
				    
				    devs=Singleton.getInstance().getNewStickers().elements();
				    
				    while(devs.hasMoreElements())
				    {
				    	dev=devs.nextElement();
				    	
				    	updateListBarNew(dev);
				    }
				    
			   }
			}, 0, 2000);			
		}

		private void stopListUpdateTimer()
		{
			try
			{
				listUpdateTimer.cancel();
			}
			catch(Exception ex)
			{
				
			}			
		}
		    
		    /**
		     * Updates a local sticker's row and places it in the online section when it has a
		     * device, or in not seen otherwise. Adding a row already in that section throws and is
		     * ignored.
		     */
		    private void updateListBarLocal(final UiDevice dev)
		    {
		    	if(bars.containsKey(dev.getMacAddress())==false)
		    	{
		    		initListBar(dev);
		    	}
		    	final View bar=bars.get(dev.getMacAddress());
		    	
			    final ImageView spot=(ImageView)bar.findViewById(R.id.statusImage);
			    final ProgressBar progressBar=(ProgressBar)bar.findViewById(R.id.progressBar);
				final TextView signalTV=(TextView)bar.findViewById(R.id.signalTV);
				final Button nameButton=(Button)bar.findViewById(R.id.nameButton);
				
			    Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
 				    	
		    			if(dev.isOnRadar())
		    			{
		    				nameButton.setBackgroundResource(R.drawable.blue_gray_bar);
		    			}
		    			else
		    			{
		    				nameButton.setBackgroundResource(R.drawable.gray_blue_bar);
		    			}

				    	nameButton.setText(dev.getLocalName());
				    	progressBar.setVisibility(getDeviceSpotVisibility(dev));
		                spot.setImageResource(getDeviceSpotDrawable(dev));	
		                
				    	LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
					    if(dev.getLeSnfDevice()==null)
					    {
					    	param.weight=0;
					    }
					    else
						{
					    	// Signal bar weight grows linearly from an RSSI of -110: -75 gives
					    	// (35)*100/70 = 50, and -40 gives 100.
					    	param.weight=(float)((dev.getAbsoluteRssi()-(-110))*100.0/70.0);
					    }
	
					    signalTV.setLayoutParams(param);
					    
					    if(dev.getLeSnfDevice()!=null)
					    {
					    	try
					    	{
					    		newLout.removeView(bar);
					    	}
					    	catch(Exception e)
					    	{
					    		
					    	}
					    	try
					    	{
					    		notSeenLout.removeView(bar);
					    	}
					    	catch(Exception e)
					    	{
					    		
					    	}
					    	try
					    	{
					    		onlineLout.addView(bar);
					    	}
					    	catch(Exception e)
					    	{
					    		
					    	}
					    }
					    else
					    {
					    	try
					    	{
					    		onlineLout.removeView(bar);
					    	}
					    	catch(Exception e)
					    	{
					    		
					    	}					    	
					    	
					    	try
					    	{
					    		newLout.removeView(bar);
					    	}
					    	catch(Exception e)
					    	{
					    		
					    	}
					    	try
					    	{
					    		notSeenLout.addView(bar);
					    	}
					    	catch(Exception e)
					    	{
					    		
					    	}
					    }
					    
					    
					    // The registration check also runs here because the map timer, which
					    // normally does it, is stopped while this dialog is open.
					    if(dev==lastSelectedSticker)
					    {
					    	dev.requestRegisterationStatus();
					    	UiDevice.RegisterationStatus status= dev.getRegisterationStatus();
					    	
					    	if(status==UiDevice.RegisterationStatus.NOT_REGISTERED&&dev.isRegisterationAlerted()==false)
					    	{
					    		showRegisterAlert(dev);
					    	}
					    }

				    }
				});		    	
		    }
		    
		    /**
		     * Like updateListBarLocal, but new stickers always show a gray spot with no progress
		     * and go into the new section.
		     */
		    private void updateListBarNew(final UiDevice dev)
		    {		    	
		    	if(bars.containsKey(dev.getMacAddress())==false)
		    	{
		    		initListBar(dev);
		    	}
		    	final View bar=bars.get(dev.getMacAddress());
		    	
			    final ImageView spot=(ImageView)bar.findViewById(R.id.statusImage);
			    final ProgressBar progressBar=(ProgressBar)bar.findViewById(R.id.progressBar);
				final TextView signalTV=(TextView)bar.findViewById(R.id.signalTV);
				final Button nameButton=(Button)bar.findViewById(R.id.nameButton);
				
			    Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
 				    	
		    			if(dev.isOnRadar())
		    			{
		    				nameButton.setBackgroundResource(R.drawable.blue_gray_bar);
		    			}
		    			else
		    			{
		    				nameButton.setBackgroundResource(R.drawable.gray_blue_bar);
		    			}

				    	nameButton.setText(dev.getLocalName());
				    	progressBar.setVisibility(ProgressBar.INVISIBLE);
		                spot.setImageResource(R.drawable.gray_circle);	
		                
				    	LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
				    	param.weight=(float)((dev.getAbsoluteRssi()-(-110))*100.0/70.0);
	
					    signalTV.setLayoutParams(param);
					    
					    try
				    	{
				    		newLout.addView(bar);
				    	}
				    	catch(Exception e)
				    	{
				    		
				    	}

				    }
				});		    	
		    }
	}
	
	/**
	 * Starts the waiting clock once; further calls do nothing until hideClock clears clockRunning.
	 * The bitmap here is a local one, separate from the radar field bmp.
	 */
	private void showClock()
	{
		try
		{
			if(clockRunning==false)
			{
				clockRunning=true;
				progress=0;
				
			    final Bitmap bmp;
				final Canvas canv=new Canvas(bmp=Bitmap.createBitmap(spinImage.getWidth(), spinImage.getHeight(), Bitmap.Config.ARGB_4444));
				final Paint spinPaint=new Paint();
				spinPaint.setStrokeWidth(30);
				spinPaint.setColor(Color.argb(150, 0, 174, 239));
				spinPaint.setAntiAlias(true);
				spinPaint.setStyle(Paint.Style.STROKE);
				
				final Paint borderPaint=new Paint();
				borderPaint.setStrokeWidth(4);
				borderPaint.setColor(Color.argb(150, 0, 174, 239));
				borderPaint.setAntiAlias(true);
				borderPaint.setStyle(Paint.Style.STROKE);
				
		        final RectF oval = new RectF();
		        // Inset by half the 30 px stroke plus 1 so the arc stays inside the bitmap. Both
		        // sides use the width, giving a square box.
		        oval.set(spinPaint.getStrokeWidth()/2+1, spinPaint.getStrokeWidth()/2+1, spinImage.getWidth()-1-spinPaint.getStrokeWidth()/2, spinImage.getWidth()-1-spinPaint.getStrokeWidth()/2);

		        
		        try
		    	{
				    Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	spinImage.setVisibility(View.VISIBLE);
					    }
				    });
		    	}
		    	catch(Exception e)
		    	{
		    			    	
		    	}
		        
		        
		        
		        try
		        {
		        	clockTimer.cancel();		        	
		        }
		        catch(Exception e)
		        {
		        	
		        }
		        
		        
				clockTimer=new Timer();
				// Each second draws an arc from the top sweeping progress degrees, plus a thin
				// border circle, then advances 4 degrees. Past 360 it wraps, for example 364
				// becomes 4, so a full lap takes about 90 seconds.
				clockTimer.schedule(new TimerTask() {
					
				   public void run() {

				    	try
				    	{
						    Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
							    @Override
							    public void run() {


	        						try
	        						{
						    			canv.drawColor(0, PorterDuff.Mode.CLEAR);
								    	
										canv.drawArc(oval, -90, progress, false, spinPaint);
										canv.drawCircle(spinImage.getWidth()/2, spinImage.getWidth()/2, spinImage.getWidth()/2-2, borderPaint);
							    	
							    		spinImage.setBackgroundDrawable(new BitmapDrawable(bmp));
							    		
							    		
							    		progress=progress+4;
							    		if(progress>360)
							    		{
							    			progress=progress-360;
							    		}
	        						}
	        						catch(Exception e)
	        						{
	        							
	        						}

							    }
						    });
				    	}
				    	catch(Exception e)
				    	{
				    			    	
				    	}
			    		
				   }
				}, 0, 1000);		        
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts only while the clock is running: stops its timer and blanks and hides the spin image on
	 * the UI thread.
	 */
	private void hideClock()
	{
		try
		{
			if(clockRunning==true)
			{
				clockRunning=false;
				
		        try
		        {
		        	clockTimer.cancel();		        	
		        }
		        catch(Exception e)
		        {
		        	
		        }
		        
				
		        try
		        {
				    Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	
					    	spinImage.setBackgroundDrawable(null);
					    	spinImage.setVisibility(View.INVISIBLE);
					    }
				    });
		        }
		        catch(Exception e)
		        {
		        	
		        }

			}			
		}
		catch(Exception e)
		{

		}
	}
	
	/**
	 * Shows the registration prompt once per sticker. The alerted flag is set before the dialog so
	 * the next 100 ms updateMap or list tick does not open another.
	 */
	private void showRegisterAlert(final UiDevice dev)
	{
		try
		{
			Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	
			    	dev.setIsRegisterationAlerted(true);
					
				    new AlertDialog.Builder(Singleton.getInstance().getActivity())
					   .setTitle(R.string.Unregistered_Sticker_Alert)
					   .setMessage(R.string.Please_register_this_sticker_with_your_username_and_password)
					   .setPositiveButton(R.string.Register, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
							   
							    RegisterStickerDialog dig=new RegisterStickerDialog(Singleton.getInstance().getActivity(), dev);
							    dig.show();
						   }
						})
						.setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {

						       dialog.cancel();
						   }
						})					
						.show();
					
			    }
			});
		}
		catch(Exception e)
		{
			
		}
	}

	
	/**
	 * Spot colour: gray unless the sticker is on radar with a connected device. When connected it
	 * is yellow while the sync feed is inactive, and blue once the feed is active.
	 */
	public int getDeviceSpotDrawable(UiDevice dev)
	{

		if(dev.isOnRadar()&&dev.getLeSnfDevice()!=null&&dev.getLeSnfDevice().isConnected())
		{
			
			if(dev.getLeSnfDevice().isSyncFeedActive()==false)
	    	{
				return R.drawable.yellow_circle;
	    	}
			else
			{
				return R.drawable.blue_circle;
			}
		}
		else
		{
			return R.drawable.gray_circle;
		}
    }
    
    /**
     * The progress indicator is shown for an on-radar sticker with a device that is either not
     * connected or not yet syncing; every other case hides it.
     */
    public int getDeviceSpotVisibility(UiDevice dev)
    {
		if(dev.isOnRadar()&&dev.getLeSnfDevice()!=null&&(dev.getLeSnfDevice().isConnected()==false||dev.getLeSnfDevice().isSyncFeedActive()==false))
		{
			return View.VISIBLE;
		}
		else
		{
			return View.INVISIBLE;
		}
    }
}
