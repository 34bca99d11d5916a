/*
 * Checks small custom widgets one at a time under Robolectric: the column-counting grid layout
 * manager, the release of the screen grid's adapter, the checkbox preference's title binding and
 * Glide's app module setup. Each test builds only what it needs; only the detach test launches the
 * screen activity, so it binds the cache service through Host first.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * On a large screen 480 px wide, with a minimum of 2, an 800 px wide grid aims at 240 px
	 * columns: 3 (266 px) is nearest, also when the grid is attached again.
	 */
	@Test
	@Config(qualifiers = "w480dp-h800dp-large-mdpi")
	public void columnCountOnLargeScreen() {
		// A plain Activity just hosts the grid.
		Activity activity = Robolectric.setupActivity(Activity.class);
		RecyclerView grid = new RecyclerView(activity);
		ColumnGridLayoutManager columns = new ColumnGridLayoutManager(activity, 2);
		grid.setLayoutManager(columns);
		// Fixes the width at 800 px before attaching; 800 / 3 = 266 px comes nearest the 240 px
		// aim, against 400 for 2 and 200 for 4.
		grid.layout(0, 0, 800, 100);
		// The second pass checks that reattaching gives the same count.
		for (int i = 0; i < 2; i++) {
			activity.setContentView(grid);
			assertEquals(3, columns.getSpanCount());
		}
	}

	/** The screen's grid drops its adapter when it is detached. */
	@Test
	public void gridDropsAdapterOnDetach() {
		// The screen activity launches below, so the cache service is bound first.
		new Host().bindCacheService();
		RecyclerView grid = Robolectric.setupActivity(Audioplayer_1618413925_285373605a.class).findViewById(R.id.track_grid);
		assertNotNull(grid.getAdapter());
		((ViewGroup) grid.getParent()).removeView(grid);
		assertNull(grid.getAdapter());
	}

	/** A long title in a preference row is not cut to one line. */
	@Test
	public void checkboxPreferenceTitleWraps() {
		Application app = RuntimeEnvironment.getApplication();
		// The support library's stock preference row, inflated without a parent.
		View row = LayoutInflater.from(app).inflate(android.support.v7.preference.R.layout.preference, null);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
		preference.setTitle("A title too long for one line of a preference row");
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		TextView title = row.findViewById(android.R.id.title);
		assertEquals(preference.getTitle(), title.getText());
		assertFalse(title.isSingleLine());
	}

	/** Glide finds the module in the manifest and builds itself with its decode format. */
	@Test
	public void glideModulePrefersArgb8888() throws Exception {
		// Reflection reads the private field; Glide.get builds the instance from the manifest's
		// module.
		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(RuntimeEnvironment.getApplication())));
	}
}
