package com.obvabex.keyota;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ABOtaActivityTest {

    @Test
    public void startListsTheFirmwareFiles() {
        ABOtaActivity activity = Robolectric.setupActivity(ABOtaActivity.class);
        RecyclerView rows = activity.findViewById(R.id.rv_brand_grid);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("OTA.fot", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_brand_name)).getText().toString());
        assertEquals("OTA1.fot", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_brand_name)).getText().toString());
    }
}
