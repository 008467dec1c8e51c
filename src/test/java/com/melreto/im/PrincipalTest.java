/*
 * Robolectric tests that drive the Principal screen the way a user and Servicio would: clicks on
 * its views, permission results, a shadowed Wi-Fi address and orders sent on the local broadcast
 * channel. Results are read back from the code text, the toggle, the connection icon's resource
 * id, view animations and the application shadow's queues of started and stopped services.
 * Servicio.running and the shared preferences persist across launches within a test. Posted work
 * runs only when a test idles the main looper.
 */
package com.melreto.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;

import ringprogress.RingProgressDrawable;
import wavedrawable.WaveDrawable;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start, post-create and resume and makes it
     * visible, so the layout exists when this returns.
     */
    private ActivityController<Principal> launch() {
        return Robolectric.buildActivity(Principal.class).setup();
    }

    private void setWifi(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Moves the main looper's clock forward by millis and runs everything that falls due in that
     * span before the asserts that follow.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String code(Principal activity) {
        return ((TextView) activity.findViewById(R.id.txtCodigo)).getText().toString();
    }

    private static ToggleButton toggle(Principal activity) {
        return activity.findViewById(R.id.btnTgleIniciar);
    }

    /**
     * Gives the resource id that the icon's current drawable was created from, for comparison with
     * R.drawable ids.
     */
    private static int connectionIcon(Principal activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.imgEstadoConexion)).getDrawable()).getCreatedFromResId();
    }

    /**
     * findViewsWithText matches views whose text contains text, ignoring case. get(0) throws when
     * nothing matches, which fails the test.
     */
    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Searches depth-first from view and gives null when the tree holds no ShowcaseView.
     */
    private static ShowcaseView showcase(View view) {
        if (view instanceof ShowcaseView) return (ShowcaseView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ShowcaseView found = showcase(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Grants the two permissions that the start test sees requested one after the other, with
     * request codes 1200 and 1201.
     */
    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void launchShowsLayoutRingWaveAndServiceState() {
        // running is static and is read when the screen is built. It is set only around the launch
        // and cleared before later tests can see it.
        Servicio.running = true;
        Principal activity = launch().get();
        Servicio.running = false;

        assertEquals("---", code(activity));
        assertTrue(((ImageView) activity.findViewById(R.id.iv_drawable)).getDrawable() instanceof RingProgressDrawable);
        assertTrue(activity.findViewById(R.id.imgOnda).getBackground() instanceof WaveDrawable);
        assertTrue(toggle(activity).isChecked());
    }

    @Test
    public void tutorialShowsUntilDismissed() {
        Principal activity = launch().get();
        ShowcaseView tutorial = showcase(activity.getWindow().getDecorView());
        assertNotNull(tutorial);

        // Dismissing with the tutorial's own button stores tuto_completo. The second launch in
        // this test reads that flag and shows no tutorial.
        tutorial.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
        assertTrue(app.getSharedPreferences("mis_preferencias", Context.MODE_PRIVATE).getBoolean("tuto_completo", false));
        assertNull(showcase(launch().get().getWindow().getDecorView()));
    }

    @Test
    public void startAsksBothPermissionsThenShowsCodeAndStartsService() throws Exception {
        setWifi("192.168.1.57");
        Principal activity = launch().get();

        // With nothing granted, the click asks for SEND_SMS under 1200. The READ_PHONE_STATE
        // request under 1201 is only seen after that result, and the toggle stays off in between.
        toggle(activity).performClick();
        assertEquals(1200, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        activity.onRequestPermissionsResult(1200, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1201, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(toggle(activity).isChecked());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(1201, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        idle(1200);
        assertEquals("57", code(activity));
        assertTrue(toggle(activity).isChecked());
        assertEquals(Servicio.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void noWifiShowsDashesAndStartsNothing() {
        grantAll();
        Principal activity = launch().get();

        // setWifi is not called here, so the start is refused with a toast and the toggle drops
        // back off.
        toggle(activity).performClick();
        idle(1200);
        assertEquals("---", code(activity));
        assertEquals("NO se detectó la WiFi", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle(activity).isChecked());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void toggleOffStopsServiceAndShowsDashes() throws Exception {
        grantAll();
        setWifi("192.168.1.57");
        Principal activity = launch().get();
        toggle(activity).performClick();
        // The 3000 ms lets the start finish before the second click turns it off.
        idle(3000);

        toggle(activity).performClick();
        idle(1200);
        assertFalse(toggle(activity).isChecked());
        assertEquals("---", code(activity));
        assertEquals(R.drawable.ic_phonelink_erase_blanco_24dp, connectionIcon(activity));
        assertEquals(Servicio.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void helpDialogOpensPlaylistAndCloses() {
        Principal activity = launch().get();
        withText(activity.getWindow().getDecorView(), "Ayuda").performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, help.getWindow().getAttributes().width);

        withText(help.getWindow().getDecorView(), "Ver videos").performClick();
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/playlist?list=EXAMPLE_PLAYLIST_ID", video.getDataString());
        withText(help.getWindow().getDecorView(), "Cerrar").performClick();
        assertFalse(help.isShowing());
    }

    /**
     * Plays Servicio's side by sending the order as the orden extra on the action Principal
     * listens for. LocalBroadcastManager delivers through a main-looper handler, so the idle is
     * needed before anything is checked.
     */
    private void order(String orden) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.melreto.im.RECIBIR_ORDEN_DEL_SERVICIO").putExtra("orden", orden));
        idle(50);
    }

    @Test
    public void serviceOrdersSetIconAndAnimations() {
        // The clock moves only as the test says (a frame at a time), so running animations can be seen.
        ShadowChoreographer.setPaused(true);
        Principal activity = launch().get();
        View conexion = activity.findViewById(R.id.conexion);

        // The asserted mapping is as follows. Order 1 gives the laptop icon and animates conexion
        // and conexion_fin. Order 2 animates bolita and sms. Order 3 gives the phonelink_off icon
        // and clears the conexion animation. Order 0 after 1 keeps phonelink_off with conexion
        // animating again. Order -1 gives the erase icon with no animation.
        order("1");
        idle(250);
        assertEquals(R.drawable.ic_laptop_blanco_24dp, connectionIcon(activity));
        assertNotNull(conexion.getAnimation());
        assertNotNull(activity.findViewById(R.id.conexion_fin).getAnimation());
        order("2");
        assertNotNull(activity.findViewById(R.id.bolita).getAnimation());
        assertNotNull(activity.findViewById(R.id.sms).getAnimation());
        order("3");
        idle(250);
        assertEquals(R.drawable.ic_phonelink_off_blanco_24dp, connectionIcon(activity));
        assertNull(conexion.getAnimation());
        order("1");
        order("0");
        idle(250);
        assertEquals(R.drawable.ic_phonelink_off_blanco_24dp, connectionIcon(activity));
        assertNotNull(conexion.getAnimation());
        order("-1");
        idle(250);
        assertEquals(R.drawable.ic_phonelink_erase_blanco_24dp, connectionIcon(activity));
        assertNull(conexion.getAnimation());
    }

    @Test
    public void recreationKeepsCode() throws Exception {
        grantAll();
        setWifi("192.168.1.57");
        ActivityController<Principal> controller = launch();
        toggle(controller.get()).performClick();
        idle(1200);

        // recreate destroys and rebuilds the activity, and the new instance must still show 57.
        controller.recreate();
        assertEquals("57", code(controller.get()));
        // Turning the screen goes on with the running service.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void leavingTheScreenStopsService() {
        // A destroy that is not part of a recreation stops Servicio.
        launch().destroy();
        assertEquals(Servicio.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
