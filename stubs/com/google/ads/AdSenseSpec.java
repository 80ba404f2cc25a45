package com.google.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AdSense for mobile apps SDK's ad request spec, which no registry serves: it
 * keeps the values it is given and turns them into request parameters.
 */
public class AdSenseSpec {

	public enum AdType { TEXT_IMAGE }

	public static class Parameter {
		private final String name;
		private final String value;

		public Parameter(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String toString() {
			return name + "=" + value;
		}
	}

	private final String clientId;
	private String companyName;
	private String appName;
	private String keywords;
	private String channel;
	private AdType adType;
	private boolean adTestEnabled;

	public AdSenseSpec(String clientId) {
		this.clientId = clientId;
	}

	public AdSenseSpec setCompanyName(String companyName) {
		this.companyName = companyName;
		return this;
	}

	public AdSenseSpec setAppName(String appName) {
		this.appName = appName;
		return this;
	}

	public AdSenseSpec setKeywords(String keywords) {
		this.keywords = keywords;
		return this;
	}

	public AdSenseSpec setChannel(String channel) {
		this.channel = channel;
		return this;
	}

	public AdSenseSpec setAdType(AdType adType) {
		this.adType = adType;
		return this;
	}

	public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
		this.adTestEnabled = adTestEnabled;
		return this;
	}

	public List<Parameter> generateParameters(Context context) {
		List<Parameter> parameters = new ArrayList<Parameter>();
		parameters.add(new Parameter("client", clientId));
		parameters.add(new Parameter("company", companyName));
		parameters.add(new Parameter("app", appName));
		parameters.add(new Parameter("kw", keywords));
		parameters.add(new Parameter("channel", channel));
		parameters.add(new Parameter("type", String.valueOf(adType)));
		parameters.add(new Parameter("test", String.valueOf(adTestEnabled)));
		return parameters;
	}
}
