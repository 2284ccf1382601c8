/*
 * Wires every chart entry in the layout to one shared click listener, which starts the chart
 * screen with a code taken from the tapped view's resource entry name.
 */
package com.brimezo.android.aim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Lists the 19 charts; a tap opens InnerChartActivity with the chart code, which is the entry's
 * id name without "tv_" (tv_en_pop gives en_pop).
 */
public class OuterChartActivity extends Activity {

	/**
	 * ChartTest pairs each id here with its expected code by index, so the order matters. Every
	 * entry name must begin with the three-character prefix that onClick strips.
	 */
	static final int[] CHART_IDS = { R.id.tv_en_pop, R.id.tv_jk_pop, R.id.tv_us, R.id.tv_uk,
			R.id.tv_ja, R.id.tv_ch, R.id.tv_co, R.id.tv_la, R.id.tv_jz, R.id.tv_ra, R.id.tv_ro,
			R.id.tv_el, R.id.tv_en, R.id.tv_fr, R.id.tv_ge, R.id.tv_sp, R.id.tv_it, R.id.tv_jp,
			R.id.tv_sk };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outer_chart);
		setTitle(R.string.activity_chart_title);

		View.OnClickListener chartListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent chartIntent = new Intent(OuterChartActivity.this, InnerChartActivity.class);
				chartIntent.putExtra(Constants.BUNDLE_CHART_CODE,
						getResources().getResourceEntryName(v.getId()).substring(3));
				startActivity(chartIntent);
			}
		};
		for (int id : CHART_IDS) {
			findViewById(id).setOnClickListener(chartListener);
		}
	}
}
