/*
 * Parses a JSON rule object into IP and domain white/black lists and an app list mode. The fields
 * only describe the given data after parse returns true.
 */
package app.ui.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.util.ErrorLogger;

public class IpRuleConfig {
	public List<String> whiteIpSet = new ArrayList<>();
	public List<String> blackIpSet = new ArrayList<>();
	public List<String> whiteDomainList = new ArrayList<>();
	public List<String> blackDomainList = new ArrayList<>();

	public int appListMode;

	public String rawJson;

	/**
	 * All four lists are cleared first, so on failure they may hold a partial parse while
	 * appListMode and rawJson keep their earlier values. It logs and returns false when a required
	 * key is missing, a value has the wrong type, or the top level is not an object.
	 */
	public boolean parse(String data) {
		whiteIpSet.clear();
		blackIpSet.clear();
		whiteDomainList.clear();
		blackDomainList.clear();
		try {
			JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			int ipSetmode = jsonObject.getInt("ipSetMode");
			// ipSetMode 1 reads only whiteIpSet, -1 reads only blackIpSet, 0 reads both, and any
			// other value reads neither. For example, mode 1 leaves blackIpSet empty even if the
			// JSON contains one.
			if (ipSetmode == 0 || ipSetmode == 1) {
				JSONArray whiteIps = jsonObject.getJSONArray("whiteIpSet");
				if (whiteIps.length() > 0) {
					for (int i = 0; i < whiteIps.length(); i++) {
						whiteIpSet.add(whiteIps.get(i).toString());
					}
				}
			}

			if (ipSetmode == -1 || ipSetmode == 0) {
				JSONArray blackIps = jsonObject.getJSONArray("blackIpSet");
				if (blackIps.length() > 0) {
					for (int i = 0; i < blackIps.length(); i++) {
						blackIpSet.add(blackIps.get(i).toString());
					}
				}
			}

			JSONArray whiteDomain = jsonObject.getJSONArray("whiteDomainlist");
			if (whiteDomain.length() > 0) {
				for (int i = 0; i < whiteDomain.length(); i++) {
					whiteDomainList.add(whiteDomain.get(i).toString());
				}
			}
			JSONArray blackDomain = jsonObject.getJSONArray("blackDomainlist");
			if (blackDomain.length() > 0) {
				for (int i = 0; i < blackDomain.length(); i++) {
					blackDomainList.add(blackDomain.get(i).toString());
				}
			}
			appListMode = jsonObject.getInt("appListMode");
			rawJson = data;
			return true;
		} catch (JSONException | ClassCastException e) {
			ErrorLogger.logException(e, data);
			return false;
		}
	}
}
