/*
 * Recognises proxy environment variable names and hands each distinct, non-empty literal form of a
 * proxy URL and its credentials to a caller-supplied registrar. register first asks java.net.URI
 * for the user-info. If URI rejects the URL or reports no user-info, it falls back to a text scan.
 * It then adds raw and percent-decoded forms of the whole user-info, the user and the password.
 */
package com.alnevio.sdk.internal.runtime;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/** Proxy-secret classification and scalar registration. */
public final class ProxySecrets {
  private ProxySecrets() {}

  /** Identifies proxy configuration variables whose values must be redacted. */
  public static boolean isProxyVariable(String name) {
    if (name == null) return false;
    // Matching ignores case, so "http_proxy" counts just like "HTTP_PROXY".
    for (String variable : new String[] { "HTTP_PROXY", "HTTPS_PROXY", "ALL_PROXY",
        "FTP_PROXY", "WS_PROXY", "WSS_PROXY", "npm_config_proxy", "npm_config_http_proxy",
        "npm_config_https_proxy" }) {
      if (variable.equalsIgnoreCase(name)) return true;
    }
    return false;
  }

  /** Registers the URL and its raw and once-decoded user-info, user and password parts. */
  public static void register(String url, Consumer<String> registrar) {
    if (url == null || url.isEmpty()) return;
    // The set drops repeated forms while keeping insertion order, so the full URL is always passed
    // first.
    Set<String> literals = new LinkedHashSet<String>();
    literals.add(url);
    String raw = null;
    try {
      URI uri = new URI(url);
      raw = uri.getRawUserInfo();
      add(literals, uri.getUserInfo());
    } catch (URISyntaxException ignored) {
      // Falls back to lexical user-info parsing below.
    }
    if (raw == null) raw = rawUserInfo(url);
    add(literals, raw);
    if (raw != null) {
      add(literals, decodeUserInfo(raw));
      // The split is at the first colon. For example, "us%40r:p%3Aw" yields user "us%40r" (decoded
      // "us@r") and password "p%3Aw" (decoded "p:w").
      int colon = raw.indexOf(':');
      String user = colon < 0 ? raw : raw.substring(0, colon);
      add(literals, user);
      add(literals, decodeUserInfo(user));
      if (colon >= 0) {
        String password = raw.substring(colon + 1);
        add(literals, password);
        add(literals, decodeUserInfo(password));
      }
    }
    for (String literal : literals) registrar.accept(literal);
  }

  private static void add(Set<String> literals, String value) {
    if (value != null && !value.isEmpty()) literals.add(value);
  }

  private static String decodeUserInfo(String raw) {
    try {
      // URLDecoder would turn '+' into a space, so '+' is escaped first to keep it literal. An
      // invalid escape returns the raw text unchanged.
      return URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
    } catch (IllegalArgumentException invalidEscape) {
      return raw;
    } catch (UnsupportedEncodingException impossible) {
      throw new AssertionError("UTF-8 must be available", impossible);
    }
  }

  private static String rawUserInfo(String url) {
    int separator = url.indexOf("://");
    int start = separator >= 0 ? separator + 3 : url.startsWith("//") ? 2 : 0;
    int end = url.length();
    for (int i = start; i < end; i++) {
      char c = url.charAt(i);
      if (c == '/' || c == '?' || c == '#') {
        end = i;
        break;
      }
    }
    int at = url.lastIndexOf('@', end - 1);
    // An '@' found before start, or none at all, means there is no user-info.
    return at >= start ? url.substring(start, at) : null;
  }
}
