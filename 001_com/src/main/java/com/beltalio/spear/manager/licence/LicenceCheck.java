/*
 * Checks the licence once a minute, starting one minute after startup, and acts only when licence
 * activity has changed since the previous run. When a licence becomes active, an inactive
 * application is activated. When a trial expires, an active application is deactivated. When a
 * non-trial licence expires, the check only logs a notice.
 */
package com.beltalio.spear.manager.licence;

import com.beltalio.spear.manager.api.SpearManager;
import com.beltalio.spear.manager.licence.api.LicenceService;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class LicenceCheck {
	@Autowired
	private LicenceService licenceService;
	@Autowired
	private DatabaseLogger logger;
	@Autowired
	private SpearManager spearManager;

	/**
	 * Stays null until the first run, so the first run only records the state and never switches
	 * the application.
	 */
	Boolean lastLicenceState;

	/**
	 * The 60-second delay counts from the end of one run, so runs never overlap.
	 */
	@Scheduled(fixedDelay = 60000, initialDelay = 60000)
	public void run() {
		try {
			// Acts only when licence activity differs from the previous run's value.
			if (lastLicenceState != null && lastLicenceState != licenceService.isLicenceActive()) {
				if (licenceService.isLicenceActive() && !spearManager.isApplicationActive()) {
					logger.info("Spear licence activated... activating application!");
					spearManager.activateSpearApplication();
				} else if (!licenceService.isLicenceActive() && licenceService.getLicence().isTrial() && spearManager.isApplicationActive()) {
					logger.info("Spear trial expired... deactivating application!");
					spearManager.deactivateSpearApplication();
				} else if (!licenceService.isLicenceActive() && !licenceService.getLicence().isTrial()) {
					logger.info("Spear support has expired. Buy a new Support Licence!");
				}
			}

			// Recorded after the transition is handled, so the next run compares against this
			// run's state. An exception thrown earlier leaves the previous state in place.
			lastLicenceState = licenceService.isLicenceActive();
		} catch (Exception ex) {
			logger.error("Uknown LicenceCheck timer exception: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
