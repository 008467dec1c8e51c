package com.melreto.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    @Test
    public void launchShowsLayoutRingWaveAndServiceState() {
        Servicio.running = true;
        Principal activity = Robolectric.buildActivity(Principal.class).setup().get();
        Servicio.running = false;

        assertEquals("---", ((TextView) activity.findViewById(R.id.txtCodigo)).getText().toString());
        assertTrue(((ImageView) activity.findViewById(R.id.iv_drawable)).getDrawable() instanceof com.b.a.a_2);
        assertTrue(activity.findViewById(R.id.imgOnda).getBackground() instanceof a.a.a.a_2);
        assertTrue(((ToggleButton) activity.findViewById(R.id.btnTgleIniciar)).isChecked());
    }
}
