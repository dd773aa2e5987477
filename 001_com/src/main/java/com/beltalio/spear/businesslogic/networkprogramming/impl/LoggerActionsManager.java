/*
 * Runs the notification part of an action. Syslog, database log and e-mail are each switched on
 * separately by the action's flags, so any mix of them can run. A failed mail send is reported to
 * the database log instead of being thrown.
 */
package com.beltalio.spear.businesslogic.networkprogramming.impl;

import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;
import com.beltalio.spear.technicalservices.mail.api.MailService;
import com.beltalio.spear.utils.log.LogHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoggerActionsManager {

	private final MailService mailService;
	private final DatabaseLogger databaseLogger;

	@Autowired
	public LoggerActionsManager(MailService mailService, DatabaseLogger databaseLogger) {
		this.mailService = mailService;
		this.databaseLogger = databaseLogger;
	}

	public void executeLogAndEmailAction(Action action) {
		if (action.isSyslogActive()) {
			LogHelper.log(LogHelper.LogCode.USERLOG,
					action.getSyslogMessage());
		}

		if (action.isDblogActive()) {
			this.databaseLogger.user(action.getDblogMessage());
		}

		if (action.isEmailActive()) {
			String result = this.mailService.sendMail(action.getEmailRecipient(),
					action.getEmailSubject(), action.getEmailContent());

			// A non-null result from sendMail is the failure text; null means the mail went out.
			if (result != null) {
				databaseLogger
						.error(String.format(
								"Can not send mail for action(%s): %s",
								action.getName(), result));
			}
		}
	}

}
