/*
 * Button that mirrors the GPS recording service's state by showing start, resume or pause.
 * update() first checks whether the service is running. If it is not, the start look is applied;
 * if it is, the button binds, reads isPaused and isStopped once in onServiceConnected, and then
 * unbinds. Every visual change is posted through a Handler created in init, so it runs on the
 * thread that built the button.
 */
package com.britemex.dakota.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.gps.GpsRecorderService;

public class PauseButton extends Button {
	
	private static Logger logger = Logger.getLogger(PauseButton.class);

	/**
	 * Created in init on the constructing thread's Looper; the private update(boolean, boolean)
	 * posts all styling through it.
	 */
	Handler handler;
	
	public PauseButton(Context context) {
		super(context);
		init(context);
	}
	
	public PauseButton(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}
	
	protected void init(Context ctx){
		handler = new Handler();
	}
	
	
	public void update(){
		Context ctx = this.getContext();
		
		if (GpsRecorderService.isRecordingServiceRunning(ctx)){
			// Flag 0 omits BIND_AUTO_CREATE, so this bind does not start the service by itself.
			ctx.bindService(new Intent(ctx, GpsRecorderService.class), conn, 0);
		}else{
			update(false, true);
		}
	}
	
	ServiceConnection conn = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			GpsRecorderService gps = ((GpsRecorderService.GpsBinder)service).getService();
			if (logger.isDebug()) logger.debug("service connected: " + gps);
			update(gps.isPaused(), gps.isStopped());
			
			// Unbinding inside the callback makes each update() a one-shot query, and conn can be
			// reused by later calls.
			PauseButton.this.getContext().unbindService(conn);
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (logger.isDebug()) logger.debug("service disconnected: " + name);
			
		}
		
	};
	
	private void update(final boolean isPaused, final boolean isStopped){
		handler.post(new Runnable(){

			@Override
			public void run() {
				if (logger.isDebug()) logger.debug("update(isPaused(" + isPaused + "), isStopped(" + isStopped + "))");
				Resources r = getResources();
				
				// Stopped is checked before paused, so a service reporting both shows the start
				// label.
				if (isStopped){
					setText(r.getString(R.string.button_start));
					setTextColor(r.getColor(R.color.gps_resume_fg));
					setBackgroundResource(R.drawable.btn_general);
					setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_resume,0,0,0);
				}else if (isPaused){
					setText(r.getString(R.string.button_resume));
					setTextColor(r.getColor(R.color.gps_resume_fg));
					setBackgroundResource(R.drawable.btn_general);
					setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_resume,0,0,0);
				}else{
					setText(Langs.get(R.string.button_pause));
					setTextColor(r.getColor(R.color.gps_pause_fg));
					setBackgroundResource(R.drawable.btn_pause);
					setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_pause,0,0,0);
				}
				
			}
			
		});
		
	}
	
}
