package ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner view, which this project cannot have: a plain placeholder
 * with the word AD on it. load answers on the UI thread after it returns: loaded when the device
 * has an active network connection, failed when it has none. A tap reports a click.
 */
public class AdView extends TextView {
	public interface Listener {
		void onLoaded();

		void onFailed();

		void onClicked();
	}

	public AdView(Context context) {
		super(context);
		setText("AD");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xA8));
		setPadding(0, 24, 0, 24);
	}

	public void load(final Listener listener) {
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.onClicked();
			}
		});
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		final boolean connected = network != null && network.isConnected();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (connected)
					listener.onLoaded();
				else
					listener.onFailed();
			}
		});
	}
}
