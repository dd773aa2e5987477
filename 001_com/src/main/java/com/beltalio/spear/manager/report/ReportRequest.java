/*
 * Sends a usage report: run opens an HTTP POST to the configured URL and writes the body built by
 * getParamsString, which gathers the licence number, the install id, the product version and the
 * counts of stored actions, triggers, conditions and schedulers.
 */
package com.beltalio.spear.manager.report;

import com.hp.sdn.adm.license.LicenseService;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.domain.entity.Licence;
import com.beltalio.spear.domain.entity.Scheduler;
import com.beltalio.spear.domain.entity.Trigger;
import com.beltalio.spear.manager.api.SpearManager;
import com.beltalio.spear.manager.licence.api.LicenceService;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Timer task that posts the licence number, install id, version and element counts as a
 * form-encoded body, once a day, to the report.request.url setting.
 */
@Component
public class ReportRequest extends TimerTask {
	@Autowired
	private LicenceService licenceService;
	@Autowired
	private DatabaseService databaseService;
	@Autowired
	private LicenseService licenseService;
	@Autowired
	private SpearManager spearManager;

	@Value("${report.request.url}")
	private String url;

	/**
	 * Spring calls run one minute (60000 ms) after start and then 24 hours (86400000 ms) after
	 * each run ends, so a slow request pushes every later report back.
	 */
	@Scheduled(fixedDelay = 86400000, initialDelay = 60000)
	public void run() {
		try{
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			// The inner finally disconnects even when writing or reading fails, and the outer
			// catch then drops the exception, so a failed report is simply sent again at the next
			// scheduled run.
			try {
				String parameters = getParamsString();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
					wr.writeBytes(parameters);
					wr.flush();
				}
				// Reading the response code makes HttpURLConnection complete the exchange; the
				// value itself is not checked.
				con.getResponseCode();
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
		}
	}

	private String getParamsString() {
		Licence licence = licenceService.getLicence();
		List<NameValuePair> params = new ArrayList<>();

		// A licence without a number leaves this pair out, so the body then starts with
		// controller_id.
		if (licence.getNumber() != null) {
			params.add(new BasicNameValuePair("number", licence.getNumber()));
		}
		params.add(new BasicNameValuePair("controller_id", licenseService.installId()));
		params.add(new BasicNameValuePair("version", spearManager.getVersion()));
		params.add(new BasicNameValuePair("actions_count", databaseService.count(Action.class).toString()));
		params.add(new BasicNameValuePair("triggers_count", databaseService.count(Trigger.class).toString()));
		params.add(new BasicNameValuePair("conditions_count", databaseService.count(Condition.class).toString()));
		params.add(new BasicNameValuePair("schedulers_count", databaseService.count(Scheduler.class).toString()));

		boolean first = true;
		StringBuilder sb = new StringBuilder();

		// Pairs are joined as name=value separated by '&', with values written exactly as
		// returned, e.g. number=N&controller_id=I&version=V&actions_count=3&triggers_count=1&...
		for (NameValuePair pair : params) {
			if (first) {
				first = false;
			} else {
				sb.append('&');
			}

			sb.append(pair.getName());
			sb.append('=');
			sb.append(pair.getValue());
		}

		return sb.toString();
	}
}
