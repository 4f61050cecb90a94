package com.elvalio.itelmobiledialer.service;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.profile.api.PackageInfo;

import java.text.DecimalFormat;

/**
 * Shows a toast with the remaining balance after a call, based on the package's duration code.
 */
public final class DialerService$21 implements Runnable {

	public DialerService$21(DialerService service, String number, int minutes, double cost) {
		this.service = service;
		this.number = number;
		this.minutes = minutes;
		this.cost = cost;
	}

	public final void run() {
		PackageInfo pkg = service.dbHelper.getPackageInfo(number);
		if (pkg != null) {
			// Code "2" shows minutes, "1" shows credits, "3" shows nothing.
			if (pkg.duration.equals("2")) {
				Toast.makeText(service.getApplicationContext(), String.format("%d mins left", new Object[] { Integer.valueOf(minutes) }), 0).show();
			} else if (pkg.duration.equals("1")) {
				double quota = 0.00D;
				try {
					// An unparsable quota counts as 0, so the toast then shows the negated cost.
					quota = Double.parseDouble(pkg.quota);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				quota -= cost;
				// Keeps at most two decimals, e.g. 5.456 becomes "5.46".
				DecimalFormat df = new DecimalFormat("##.##");
				String chargeStr = df.format(quota);
				Toast.makeText(service.getApplicationContext(), (new StringBuilder(String.valueOf(chargeStr))).append(" credits left").toString(), 0).show();
			} else if (pkg.duration.equals("3")) {
			}
		} else {
			// With no package info, minutes are shown.
			Toast.makeText(service.getApplicationContext(), String.format("%d mins left", new Object[] { Integer.valueOf(minutes) }), 0).show();
		}
	}

	final DialerService service;
	final String number;
	final int minutes;
	final double cost;
}
