/*
 * Builds the main menu in code: a ViewPager whose only page is a Sale button, which passes the
 * transaction name "sale" to the base menu. ExampleRun finds the button as the pager's first
 * child, so the view order here matters.
 */
package com.landicorp.example;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.view.View;
import com.landicorp.android.finance.app.BaseMenuActivity;

/**
 * The main menu: one page, with one button that runs the configured "sale" transaction.
 */
public class MainMenuActivity extends BaseMenuActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMenuName("main");
		Button sale = new Button(this);
		sale.setText("Sale");
		sale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executeTransaction("sale");
			}
		});
		MenuPagerAdapter pages = new MenuPagerAdapter();
		pages.addView(sale);
		ViewPager pager = new ViewPager(this);
		pager.setAdapter(pages);
		setContentView(pager);
	}
}
