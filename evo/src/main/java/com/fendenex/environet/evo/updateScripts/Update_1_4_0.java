/*
 * Update step for version 1.4.0: after an admin login it moves font settings out of the HTML
 * markup in user text reportlets into separate font data, then adds the info alarm class if the
 * lookup finds none. The reportlets are read and turned into DTOs inside one transaction, and each
 * matching one is saved back through ReportletService afterwards.
 */
package com.fendenex.environet.evo.updateScripts;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.analytics.data.entity.ReportletEntity;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.FontColor;
import com.fendenex.environet.evo.analytics.svc.FontFamily;
import com.fendenex.environet.evo.analytics.svc.FontStyle;
import com.fendenex.environet.evo.analytics.svc.FontWeight;
import com.fendenex.environet.evo.analytics.svc.ReportletService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.svc.AlarmClassService;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.security.auth.login.LoginException;

import org.springframework.stereotype.Service;

@Service
public class Update_1_4_0 implements UpdateScript {

	private final ReportletService reportletService;
	private final AlarmClassService alarmClassService;

	@Override
	public String getVersion() {
		return "1.4.0";
	}

	/**
	 * Login happens before either step; a LoginException is rethrown unchecked, so neither step
	 * runs when it fails.
	 */
	@Override
	public void runUpdate() {
		try {
			EnvironetLoginModule loginModule = new EnvironetLoginModule();
			loginModule.loginAsAdmin();
		} catch (LoginException e) {
			throw new RuntimeException("Server admin login failed.", e);
		}

		refactorUserText();
		insertInfoAlarmClass();
	}

	private void refactorUserText() {
		EvoLogger.info("Breaking html out of user text visualizations.");

		// The DTO conversion runs inside the lambda, so it happens while this transaction's
		// EntityManager is open; only DTOs leave it.
		List<ReportletDto> userTexts = HibernateTransactionManager.executeAndReturn((EntityManager em) -> {
			List<ReportletEntity> textVisualizations = em
					.createQuery("SELECT reportlet FROM ReportletEntity reportlet WHERE reportlet.chartType = 'USER_TEXT'")
					.getResultList();

			List<ReportletDto> userTextDtos = new ArrayList<>();
			for (ReportletEntity textVisualization : textVisualizations) {
				userTextDtos.add(reportletService.convertToDto(textVisualization));
			}
			return userTextDtos;
		});

		// find() searches anywhere in the text, so markup before the span is ignored, and the
		// greedy text group runs to the last closing span; '.' does not cross line breaks.
		// Example: <span style="font-family: 'Sans Serif', font-size: 12, color: RED, font-weight:
		// BOLD, font-style: NORMAL">a<br/>b</span> gives family Sans_Serif, size 12 and user text
		// a, newline, b. A three-digit size does not match.
		Pattern pattern = Pattern.compile("<span style=\"font-family: '(?<family>[\\w ]+)', font-size: (?<size>\\d{1,2}), color: (?<color>\\w+), font-weight: (?<weight>\\w+), font-style: (?<style>\\w+)\">(?<text>.+)</span>");		
		for (ReportletDto visualization : userTexts) {
			Matcher matcher = pattern.matcher(visualization.getUserData());

			// Reportlets whose text does not match are left as they are and are not saved.
			if (matcher.find()) {
				ReportletDto.FontData fontData = new ReportletDto.FontData();
				fontData.setWeight(CommonUtils.enumLookup(matcher.group("weight"), FontWeight.class));
				fontData.setStyle(CommonUtils.enumLookup(matcher.group("style"), FontStyle.class));
				fontData.setSize(Integer.parseInt(matcher.group("size")));
				fontData.setFamily(CommonUtils.enumLookup(matcher.group("family").replace(" ", "_"), FontFamily.class));
				fontData.setColor(CommonUtils.enumLookup(matcher.group("color"), FontColor.class));

				visualization.setFontData(fontData);
				visualization.setUserData(matcher.group("text").replace("<br/>", "\n"));
				reportletService.updateReportlet(visualization);
			}
		}
	}

	private void insertInfoAlarmClass() {
		// Creating only when the lookup by this string returns null keeps a rerun from adding a
		// second info alarm class.
		if(alarmClassService.getAlarmClass("Info Alarm Class") == null) {
			alarmClassService.createAlarmClass(alarmClassService.getInfoAlarmClassDto());
		}
	}

	public Update_1_4_0(ReportletService reportletService, AlarmClassService alarmClassService) {
		this.reportletService = reportletService;
		this.alarmClassService = alarmClassService;
	}
}
