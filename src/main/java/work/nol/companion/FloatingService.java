/*
 * Keeps a round face image floating over other apps as a foreground service. onCreate first posts
 * the ongoing notification a foreground service needs, then adds the bubble as an overlay window.
 * One touch listener tells drags from taps: small movements pass through to the click and
 * long-click handlers, which open the main activity or show a menu. Larger movements move the
 * window instead. The bubble's position lives in the shared layout params, and clamp keeps it
 * fully on screen after each drag and configuration change.
 */
package work.nol.companion;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

/** ปุ่มลอย foreground service รูปหน้าน้อล */
public class FloatingService extends Service {
    WindowManager manager;
    ImageView bubble;
    WindowManager.LayoutParams layout;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // A low-importance channel keeps the ongoing notification quiet; tapping the notification
        // opens the main activity.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
            "nol-floating", "น้อลตัวลอย", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        startForeground(71, new Notification.Builder(this, "nol-floating")
            .setContentTitle("น้อลอยู่บนหน้าจอค่ะ")
            .setContentText("กดเปิดแชต · กดค้างเพื่อเลือกเครื่องมือ")
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentIntent(open).build());

        manager = getSystemService(WindowManager.class);
        // 64 dp converted to pixels; at density 2.625 the bubble is 168 px square.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        bubble = new ImageView(this);
        // The drawable is looked up by name at runtime rather than through a generated resource
        // constant.
        bubble.setImageResource(getResources().getIdentifier("nol", "drawable", getPackageName()));
        bubble.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable rim = new GradientDrawable();
        rim.setShape(GradientDrawable.OVAL);
        rim.setColor(0xffecf7ff);
        rim.setStroke(3, 0xff2987cf);
        bubble.setBackground(rim);
        bubble.setClipToOutline(true);
        bubble.setContentDescription("น้อล กดเปิด กดค้างเลือกเครื่องมือ");

        // The overlay type draws above other apps, and not-focusable leaves key input with the app
        // underneath.
        layout = new WindowManager.LayoutParams(size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        layout.x = 20; layout.y = 250;
        clamp();
        manager.addView(bubble, layout);

        bubble.setOnClickListener(v -> open());
        bubble.setOnLongClickListener(v -> { menu(); return true; });
        bubble.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen coordinates and window position at touch down, plus whether this gesture
            // has become a drag.
            private float x, y; private int startX, startY; private boolean dragged;
            @Override public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    x = event.getRawX(); y = event.getRawY();
                    startX = layout.x; startY = layout.y; dragged = false;
                    // Returning false lets the view's own click and long-press detection still see
                    // the gesture.
                    return false;
                }
                // Moves within 14 px on both axes are not drags, so a slightly shaky tap still
                // opens the app.
                if (event.getAction() == MotionEvent.ACTION_MOVE
                    && (Math.abs(event.getRawX() - x) > 14 || Math.abs(event.getRawY() - y) > 14)) {
                    dragged = true;
                    view.cancelLongPress();
                    view.setPressed(false);
                    // New position is start plus finger offset. A touch down at raw (100, 400)
                    // with the window at (20, 250), then a move to (130, 380), places the window
                    // at (50, 230).
                    layout.x = startX + (int) (event.getRawX() - x);
                    layout.y = startY + (int) (event.getRawY() - y);
                    clamp();
                    manager.updateViewLayout(bubble, layout);
                    return true;
                }
                // After a drag, consuming the release stops it from also counting as a click.
                if ((event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) && dragged) {
                    view.setPressed(false);
                    return true;
                }
                return false;
            }
        });
    }

    void open() {
        // A service has no task of its own, so NEW_TASK is needed to start an activity from it.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    void clamp() {
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);
        // Keeps the whole bubble on screen: on a 1080 px wide display a 168 px bubble gets x from
        // 0 to 912. A screen narrower than the bubble gives x = 0.
        layout.x = Math.max(0, Math.min(layout.x, metrics.widthPixels - layout.width));
        layout.y = Math.max(0, Math.min(layout.y, metrics.heightPixels - layout.height));
    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Re-clamps after rotation or a size change, once the bubble exists.
        if (bubble != null) { clamp(); manager.updateViewLayout(bubble, layout); }
    }

    void menu() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("น้อลช่วยอะไรคะ")
            .setItems(new String[]{"เปิดน้อล", "วิธีแชร์ข้อความให้น้อล", "ปิดตัวลอย"}, (dialogInterface, which) -> {
                dialogInterface.dismiss();
                if (which == 0) open();
                else if (which == 2) stopSelf();
                else Toast.makeText(this,
                    "เลือกข้อความหรือไฟล์ในแอปต้นทาง กดแชร์ แล้วเลือกน้อลค่ะ",
                    Toast.LENGTH_LONG).show();
            }).create();
        // A service has no activity window, so the dialog needs the overlay window type to be
        // shown.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.show();
    }

    @Override public void onDestroy() {
        if (bubble != null) { manager.removeView(bubble); bubble = null; }
        super.onDestroy();
    }
}
