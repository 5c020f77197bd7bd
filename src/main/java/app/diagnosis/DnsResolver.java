/*
 * Finds IPv4 DNS servers by trying up to three sources in turn and returning the first non-empty
 * result. The first source is the net.dns system properties, used only below API 26. The second is
 * the DNS servers of connected non-VPN networks. The third is the getprop output parsed by
 * parseGetpropDns. Each stage catches and logs its own exceptions, so a failing stage falls
 * through to the next. When every stage yields nothing, one configurable fallback address is
 * returned.
 */
package app.diagnosis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;

import androidx.annotation.NonNull;

import com.dalraria.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DnsResolver {
  /**
   * Holds the array from the last stage tried. It ends up null when all three stages find nothing.
   */
  public static String[] cachedDns;

  public static final String[] FALLBACK_DNS = { "114.114.114.114" };

  @SuppressLint("NewApi")
  public static String[] getDnsServers(@NonNull Context context) {
    // A non-empty cache is dropped at the start, so each call runs the lookup again.
    if ((cachedDns != null) && (cachedDns.length != 0)) {
      cachedDns = null;
    }

    String[] dns = null;

    // first try through SystemProperties for API < 26
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      try {
        ArrayList<String> dnses = new ArrayList<>();
        @SuppressLint("PrivateApi")
        Method SystemProperties_get = Class.forName("android.os.SystemProperties")
            .getMethod("get", String.class);
        String[] props = {"net.dns1", "net.dns2", "net.dns3", "net.dns4",};
        for (String property : props) {
          String value = (String) SystemProperties_get.invoke(null, property);
          if (value != null) {
            // Only the dotted shape is checked, not the octet range. Values repeated across
            // net.dns1 to net.dns4 are kept once, in first-seen order.
            if (value.matches("^\\d+(\\.\\d+){3}$")) {
              if (!dnses.contains(value))
                dnses.add(value);
            }
          }
        }
        if (dnses.size() > 0)
          dns = dnses.toArray(new String[0]);
      }
      catch (Exception e) { Logger.error("GetDns:" + e.getMessage()); }
    }
    cachedDns = dns;

    if ((dns != null) && (dns.length > 0))
      return dns;

    // then try through ConnectivityManager
    try {
      ArrayList<String> dnses = new ArrayList<>();
      ArrayList<String> newDnses = new ArrayList<>();
      ConnectivityManager cm = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
        for (Network nw : cm.getAllNetworks()) {
          NetworkInfo ni = cm.getNetworkInfo(nw);
          // VPN networks are skipped, so the VPN's own resolvers are not reported.
          if ((ni == null) || (!ni.isConnected()) ||
              (ConnectivityManager.TYPE_VPN == ni.getType())) {
            continue;
          }
          LinkProperties lp = cm.getLinkProperties(nw);
          if (lp == null) {
            continue;
          }
          List<InetAddress> addresses = lp.getDnsServers();
          List<RouteInfo> routes = lp.getRoutes();
          boolean isDefault = false;
          // A network with a default route is the one that carries general traffic, so its servers
          // take priority.
          for(RouteInfo route : routes){
            if( route.isDefaultRoute()){
              isDefault  = true;
              break;
            }
          }
          if (isDefault)
          {
            for (InetAddress dnssvr : addresses) {
              String ip = dnssvr.getHostAddress();
              String ipRegex = "^(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.(?!$)|$)){4}$";
              Pattern pattern = Pattern.compile(ipRegex);
              Matcher matcher =  pattern.matcher(ip);
              if (matcher.matches()) {
                newDnses.add(ip);
              }
            }
          }
          else
          {
            for (InetAddress dnssvr : addresses) {
              String ip = dnssvr.getHostAddress();
              String ipRegex = "^(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.(?!$)|$)){4}$";
              Pattern pattern = Pattern.compile(ipRegex);
              Matcher matcher =  pattern.matcher(ip);
              if (matcher.matches()) {
                dnses.add(ip);
              }
            }
          }
        }
      }
      // Servers from networks without a default route are used only when no default-route network
      // gave one. Duplicates across networks are kept.
      if (newDnses.isEmpty()) {
        newDnses.addAll(dnses);
      }
      if (newDnses.size() > 0) {
        dns = newDnses.toArray(new String[0]);
      }
    } catch (Exception e) {
      Logger.error("GetDns:" + e.getMessage());
    }

    cachedDns = dns;
    if ((dns != null) && (dns.length > 0)) {
      return dns;
    }

    // then fallback to `getprop`
    try {
      // getprop prints each property as [name]: [value] on its own line.
      Process process = Runtime.getRuntime().exec("getprop");
      InputStream inputStream = process.getInputStream();
      try (LineNumberReader lnr = new LineNumberReader(new InputStreamReader(inputStream))) {
        Set<String> servers = parseGetpropDns(lnr, context);
        if (servers.size() > 0) {
          dns = servers.toArray(new String[0]);
        }
      } finally {
        // destroy runs in finally, so the process ends even when parsing throws.
        process.destroy();
      }
    } catch (Exception e) {
      Logger.error("GetDns: " + e.getMessage());
    }

    cachedDns = dns;
    if ((dns != null) && (dns.length > 0)) {
      return dns;
    }

    // Used only when every method yields no IPv4 server; the setting dalraria.dns replaces it.
    return new String[] { System.getProperty("dalraria.dns", FALLBACK_DNS[0]) };
  }

  /**
   * @brief 解析getprop输出中的DNS地址
   * @param[in] lnr 命令输出
   * @param[in] context 上下文
   * @return DNS地址列表（集合）
   */
  @NonNull
  public static Set<String> parseGetpropDns(
      @NonNull BufferedReader lnr, @NonNull Context context) throws IOException
  {
    // The set drops duplicates and does not keep the output order.
    Set<String> dnsServers = new HashSet<>(10);
    String line;
    while((line = lnr.readLine()) != null) {
      // For [net.dns1]: [v], split points at the separator. property is the text between the
      // leading bracket and split. The value runs from split+4 to just before the last character.
      int split = line.indexOf("]: [");
      if(split == -1) {
        continue;
      }
      String property = line.substring(1, split);
      int valueStart = split + 4;
      int valueEnd = line.length() - 1;
      // For the line [a]: [ of length 6, valueStart is 6 and valueEnd is 5, so the line is logged
      // and skipped. For [a]: [] both are 6, which gives an empty value that the next check skips.
      if (valueEnd < valueStart) {
        Logger.error(context.getString(R.string.log_dns) + line + "\"");
        continue;
      }
      String value = line.substring(valueStart, valueEnd);

      if(!value.isEmpty() &&
          (property.endsWith(".dns") || property.endsWith(".dns1") || property.endsWith(".dns2") ||
           property.endsWith(".dns3") || property.endsWith(".dns4"))) {
        // A literal address is parsed without a lookup, but a host name is resolved. An
        // unresolvable value throws UnknownHostException, which ends the whole parse and reaches
        // the caller's catch.
        InetAddress addr = InetAddress.getByName(value);
        if (addr == null) {
          continue;
        }
        String ip = addr.getHostAddress();
        if ((ip == null) || (ip.length() == 0)) {
          continue;
        }
        // IPv6 results fail this dotted check and are dropped.
        if (ip.matches("^\\d+(\\.\\d+){3}$")) {
          dnsServers.add(ip);
        }
      }
    }
    return dnsServers;
  }

}
