/*
 * Main screen that starts or stops the Servicio background service with one toggle, and shows the
 * service's state through icons and animations. Starting runs through a chain of steps: the toggle
 * asks for SEND_SMS, then READ_PHONE_STATE, and only then reads the last octet of the WiFi
 * address, shows it as the link code and starts the service. When a permission result arrives,
 * onRequestPermissionsResult picks up the chain at the matching step. The service reports back
 * through local broadcasts whose "orden" extra picks an icon, a pulsing connection animation or
 * the sending animation.
 */
package com.melreto.im;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.regex.Pattern;

import ringprogress.RingProgressDrawable;
import wavedrawable.WaveDrawable;

public class Principal extends AppCompatActivity {

    private static final String TAG = Principal.class.getName();
    /**
     * Last result of getLocalIp: the final octet of the WiFi address as text, or "---" when it
     * could not be read; being static, it is shared by every instance and outlives this activity.
     */
    public static String localIp;
    TextView codeText;
    ImageView drawableImage;
    WaveDrawable waveDrawable;
    ImageView waveImage;
    ImageView smsImage;
    ImageView ballImage;
    ShowcaseView.Builder tutorialShowcase;
    Dialog helpDialog;
    Animator statusAnimator;
    LocalBroadcastManager broadcastManager;
    RingProgressDrawable progressDrawable;
    /**
     * Maps each service order to a UI change. "-1" resets to the disconnected look with a "---"
     * code. "3" stops the pulse and then falls through to "0", which only swaps the icon. "1"
     * shows the laptop icon and starts the pulse. "2" plays one send animation. Any other value
     * does nothing.
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.melreto.im.RECIBIR_ORDEN_DEL_SERVICIO")) {
                String ordenDelServicio = intent.getStringExtra("orden");
                switch (ordenDelServicio) {
                    case "-1":
                        setConnectionAnimating(false);
                        showStatus("---");
                        setConnectionIcon(R.drawable.ic_phonelink_erase_blanco_24dp);
                        break;
                    case "3":
                        setConnectionAnimating(false);
                    case "0":
                        setConnectionIcon(R.drawable.ic_phonelink_off_blanco_24dp);
                        break;
                    case "1":
                        setConnectionIcon(R.drawable.ic_laptop_blanco_24dp);
                        setConnectionAnimating(true);
                        break;
                    case "2":
                        playSendingAnimation();
                        break;
                }
            }
        }
    };

    /**
     * Cancels a running status animation first, so two sets never drive the ring and the text
     * colour at once. It then resets the text to the start colour and swaps in the new text 1200
     * ms later. At that moment the ring has just finished shrinking (progressOut lasts 1200 ms)
     * and has not yet started growing again (progressIn waits 1500 ms).
     */
    private void showStatus(String code) {
        if (statusAnimator != null) {
            statusAnimator.cancel();
        }
        codeText.setTextColor(Color.parseColor("#FF2196F3"));

        statusAnimator = createStatusAnimator();
        statusAnimator.start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                codeText.setText(code);
            }
        }, 1200);
    }

    /**
     * Starts the fade from R.anim.estado and changes the image 150 ms later, so the new icon
     * appears once the fade is under way rather than before it starts.
     */
    private void setConnectionIcon(int drawableId) {
        final ImageView estadoConexion = findViewById(R.id.imgEstadoConexion);
        Animation aniFadeOut = AnimationUtils.loadAnimation(this, R.anim.estado);
        estadoConexion.startAnimation(aniFadeOut);

        new Handler().postDelayed(() -> estadoConexion.setImageResource(drawableId), 150);
    }

    /**
     * All five animators start at once and are ordered only by their delays. Ring progress and
     * circle scale shrink from 0.75 to 0 over 0–1200 ms on an anticipate curve, then grow from 0
     * back to 0.75 over 1500–2700 ms with overshoot. The text colour fades from the blue start
     * colour to white over 2000–2500 ms.
     */
    private Animator createStatusAnimator() {
        final long duration = 1200,
                delay = 1500, //duration*1.25
                textAnimDelay = 2000;
        // Three quarters of a full ring; OvershootInterpolator briefly passes this value before
        // settling on it.
        final float targetedValue = 0.25f * 3;

        AnimatorSet set = new AnimatorSet();
        //con los siguientes ObjectAnimator.OfFloat se crea el efecto de "bailoteo" del icono
        Animator progressIn = ObjectAnimator.ofFloat(progressDrawable, "progress", 0, targetedValue).
                setDuration(duration);
        progressIn.setStartDelay(delay);
        progressIn.setInterpolator(new OvershootInterpolator());

        Animator reverseProgressIn = ObjectAnimator.ofFloat(progressDrawable, "circleScale",
                0, targetedValue)
                .setDuration(duration);
        reverseProgressIn.setStartDelay(delay);
        reverseProgressIn.setInterpolator(new OvershootInterpolator());

        Animator progressOut = ObjectAnimator.ofFloat(progressDrawable, "progress",
                targetedValue, 0).setDuration(duration);
        progressOut.setInterpolator(new AnticipateInterpolator());

        Animator reverseProgressOut = ObjectAnimator.ofFloat(progressDrawable, "circleScale",
                targetedValue, 0).setDuration(duration);
        reverseProgressOut.setInterpolator(new AnticipateInterpolator());

        //el siguiente objector animator es que se encarga del cambio de color del texto del layout
        Animator colorAnim = ObjectAnimator.ofObject(codeText, "textColor", new ArgbEvaluator(),
                Color.parseColor("#FF2196F3"), Color.parseColor("#FFFFFFFF"));
        colorAnim.setDuration(500);
        colorAnim.setStartDelay(textAnimDelay);
        colorAnim.setInterpolator(new AnticipateInterpolator());

        set.playTogether(progressOut, reverseProgressOut, progressIn, reverseProgressIn, colorAnim);
        return set;
    }

    /**
     * Resets the code to "---" and the icon to the disconnected state before asking the system to
     * stop Servicio. It returns stopService's result, which is true only when a running service
     * was actually stopped.
     */
    private boolean stopSmsService() {

        showStatus("---");
        Intent intenServicio = new Intent(this, Servicio.class);
        setConnectionAnimating(false);
        setConnectionIcon(R.drawable.ic_phonelink_erase_blanco_24dp);
        return stopService(intenServicio);
    }

    /**
     * Refreshes localIp first. If it is "---" the service is not started, a toast explains why and
     * false unchecks the toggle. Otherwise the service starts and the octet is shown as the link
     * code.
     */
    private boolean startSmsService() {
        localIp = getLocalIp(this);
        if (localIp.equals("---")) {
            showStatus(localIp);
            Toast.makeText(this, "NO se detectó la WiFi", Toast.LENGTH_LONG).show();
            return false;
        } else {
            Intent intentServicio = new Intent(this, Servicio.class);
            startService(intentServicio);
            showStatus(localIp);
            return true;
        }
    }

    /**
     * First step of the start chain. If SEND_SMS is missing, it requests it with code 1200 and
     * returns false, so the toggle stays off until onRequestPermissionsResult continues. If the
     * permission is already granted, the phone-state check's result becomes the toggle state.
     */
    private boolean checkSendSmsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SEND_SMS},
                    1200);
            return false;
        } else {
            return checkPhoneStatePermission();
        }
    }

    /**
     * Second step, the same pattern with request code 1201; once granted, the toggle state comes
     * from startSmsService.
     */
    private boolean checkPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    1201);
            return false;
        } else {
            return startSmsService();
        }
    }

    protected String getLocalIp(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }

        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

        String ipAddressString;
        try {
            ipAddressString = InetAddress.getByAddress(ipByteArray)
                    .getHostAddress();
            Log.d(TAG, ipAddressString);
            // split takes a regular expression, so the dot is quoted; unquoted, it would match
            // every character and leave no parts.
            String[] arrayIp = ipAddressString.split(Pattern.quote("."));
            // Only the last octet is returned; it is the short code shown to the user.
            return arrayIp[3];
        } catch (Exception ex) {
            Log.e("WIFIIP", "Unable to get host address.");
            ipAddressString = "---";
            return ipAddressString;
        }

    }


    /**
     * true starts the animations on both connection views from their resources; false clears them
     * so both views stop at once.
     */
    public void setConnectionAnimating(boolean reproducir) {
        ImageView conexion = findViewById(R.id.conexion);
        ImageView conexionFin = findViewById(R.id.conexion_fin);
        if (reproducir) {
            conexion.startAnimation(AnimationUtils.loadAnimation(this, R.anim.conexion));
            conexionFin.startAnimation(AnimationUtils.loadAnimation(this, R.anim.conexion_fin));
        } else {
            conexion.clearAnimation();
            conexionFin.clearAnimation();
        }

    }

    /**
     * Opens a fixed help link with ACTION_VIEW, handled by whatever app claims it.
     */
    public void btnAyuda_Click(View view) {
        Uri link = Uri.parse("https://www.youtube.com/playlist?list=EXAMPLE_PLAYLIST_ID");
        Intent intent = new Intent(Intent.ACTION_VIEW, link);
        startActivity(intent);
    }

    /**
     * The tap has already flipped the toggle. If it is now checked, the permission chain decides
     * whether it stays on. If it is now unchecked, the service is stopped, and the button turns
     * back on only when stopService reports that nothing was stopped.
     */
    public void btnServicio_Click(View view) {
        ToggleButton btnToogle = findViewById(R.id.btnTgleIniciar);
        if (btnToogle.isChecked()) {
            btnToogle.setChecked(checkSendSmsPermission());
        } else {
            btnToogle.setChecked(!stopSmsService());
        }

    }

    /**
     * Dismisses helpDialog, which onCreate creates, so this must not run before onCreate.
     */
    public void cerrarPopUp(View v) {
        helpDialog.dismiss();
    }

    /**
     * Points a one-time tutorial at the toggle. Hiding it stores tuto_completo in
     * mis_preferencias, so onCreate skips the tutorial on later launches.
     */
    public void showTutorial() {
        tutorialShowcase = new ShowcaseView.Builder(this)
                .withHoloShowcase()

                .setTarget(new ViewTarget(R.id.btnTgleIniciar, this))
                .setContentTitle("Solo necesitas un Botón!")
                .setContentText("Toca el botón para obtener un Código de Enlace con la PC e iniciar o detener el servicio de envio SMS")
                .setStyle(R.style.ShowcaseViewStyle)
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
                    }

                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        SharedPreferences preferences = getSharedPreferences("mis_preferencias", Context.MODE_PRIVATE);
                        preferences.edit().putBoolean("tuto_completo", true).apply();
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                    }
                });

        tutorialShowcase.build();
    }

    /**
     * Combines a fade-in with two chained moves. First the ball moves horizontally toward the
     * footer's centre; 150 ms later it moves up by half the footer's height. Sizes are read when
     * this is called, so layout must already be measured.
     */
    public AnimationSet createSendAnimation() {
        // true makes all three child animations share the set's interpolator.
        AnimationSet sendAnimation = new AnimationSet(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        ConstraintLayout footerLayout = findViewById(R.id.footer);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);


        int[] ballPosition = new int[2];
        ballImage.getLocationOnScreen(ballPosition);

        int footerCenterX = footerLayout.getMeasuredWidth() / 2;
        int ballCenterX = ballImage.getMeasuredWidth() / 2;

        // Example: a footer 1080 px wide and a ball 40 px wide at screen x 100 give (540 - 20) -
        // 100 = 420 px to the right.
        int actX = (footerCenterX - ballCenterX) - ballPosition[0];
        int footerCenterY = footerLayout.getMeasuredHeight() / 2;

        TranslateAnimation translateAnimation1 = new TranslateAnimation(0f, actX, 0f, 0f);
        translateAnimation1.setDuration(150);

        TranslateAnimation translateAnimation2 = new TranslateAnimation(0f, 0f, 0f, -footerCenterY);
        translateAnimation2.setDuration(150);
        translateAnimation2.setStartOffset(150);


        sendAnimation.addAnimation(alphaAnimation);
        sendAnimation.addAnimation(translateAnimation1);
        sendAnimation.addAnimation(translateAnimation2);

        return sendAnimation;
    }

    /**
     * Starts the ball and SMS animations right away and runs the wave from 1200 ms to 2200 ms, so
     * each "2" order gives about one second of waves.
     */
    public void playSendingAnimation() {
        LinearInterpolator waveInterpolator = new LinearInterpolator();
        Animation smsAnimation = AnimationUtils.loadAnimation(this, R.anim.sms_enviando);

        ballImage.startAnimation(createSendAnimation());
        smsImage.startAnimation(smsAnimation);
        // The interpolator is set before the wave starts, 1200 ms later, so the run uses it from
        // its first frame.
        waveDrawable.setWaveInterpolator(waveInterpolator);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                waveDrawable.startAnimation();
            }
        }, 1200);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                waveDrawable.stopAnimation();
            }
        }, 2200);
    }

    /**
     * Inflates R.layout.ayuda again on every call, then makes the window transparent and
     * full-screen so only the layout's own background shows.
     */
    public void mostrarPopUp(View view) {

        helpDialog.setContentView(R.layout.ayuda);
        helpDialog.getWindow().setBackgroundDrawable(new
                ColorDrawable(Color.TRANSPARENT));
        helpDialog.getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        helpDialog.show();
    }

    /**
     * Builds the ring drawable that createStatusAnimator animates; progressDrawable must be set
     * before showStatus runs.
     */
    public void initViews() {
        codeText = findViewById(R.id.txtCodigo);
        drawableImage = findViewById(R.id.iv_drawable);
        progressDrawable = new RingProgressDrawable.Builder()
                .setRingSize(getResources().getDimensionPixelSize(R.dimen.drawable_ring_size))
                .setProgressColor(getResources().getColor(R.color.icons))
                .setOutlineColor(getResources().getColor(R.color.primary_light))
                .setCircleColor(getResources().getColor(R.color.primary_dark))
                .create();
        drawableImage.setImageDrawable(progressDrawable);
    }


    /**
     * Restores the saved code text, builds the views and drawables, shows the tutorial if it was
     * never finished and keeps the screen on. The order receiver is registered last, once every
     * field it touches exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);

        Log.d(TAG, "Se ejecuto onCreate");

        if (savedInstanceState != null) {
            Log.d(TAG, "Recuperando el savedinstance");
            TextView textView = findViewById(R.id.txtCodigo);
            textView.setText(savedInstanceState.getCharSequence("codigo"));
        }

        ballImage = findViewById(R.id.bolita);
        smsImage = findViewById(R.id.sms);
        waveImage = findViewById(R.id.imgOnda);
        // waveDrawable must exist before initViews and before any broadcast can call
        // playSendingAnimation.
        waveDrawable = new WaveDrawable(Color.parseColor("#ffffff"), 500, 1000);
        waveImage.setBackground(waveDrawable);
        initViews();

        SharedPreferences preferences = getSharedPreferences("mis_preferencias", Context.MODE_PRIVATE);
        boolean completadoTuto = preferences.getBoolean("tuto_completo", false);

        if (!completadoTuto) {
            showTutorial();
        }

        helpDialog = new Dialog(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melreto.im.RECIBIR_ORDEN_DEL_SERVICIO");
        broadcastManager.registerReceiver(orderReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(orderReceiver);
        // Dismissing here keeps the dialog's window from staying attached to the destroyed
        // activity.
        helpDialog.dismiss();
        // The service is stopped when this activity is left, not when it is recreated on a
        // rotation, after the receiver is removed, so no further orders reach the views.
        if (!isChangingConfigurations()) {
            stopSmsService();
        }
    }


    /**
     * Continues the start chain: once SEND_SMS is granted (1200) it checks phone state, and once
     * READ_PHONE_STATE is granted (1201) it starts the service. A denial, or an empty result when
     * the request is cancelled, leaves the toggle unchecked, as the earlier step returned false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1200: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToggleButton btnToogle = findViewById(R.id.btnTgleIniciar);
                    btnToogle.setChecked(checkPhoneStatePermission());
                }
                break;
            }

            case 1201: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToggleButton btnToogle = findViewById(R.id.btnTgleIniciar);
                    btnToogle.setChecked(startSmsService());
                }
                break;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Saves the displayed code so onCreate can restore it after the activity is recreated, for
     * example on a rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        TextView codigo = findViewById(R.id.txtCodigo);
        savedInstanceState.putCharSequence("codigo", codigo.getText());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Syncs the toggle with Servicio.running each time the screen becomes visible, because the
     * service keeps running while the activity is recreated.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Se inicia onStart");
        Log.d(TAG, "Servicio corriendo: " + Servicio.running);
        ToggleButton btnTgleIniciar = findViewById(R.id.btnTgleIniciar);
        btnTgleIniciar.setChecked(Servicio.running);

    }
}
