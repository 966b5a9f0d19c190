/*
 * Derives a client platform and numeric version from the User-Agent header and decides whether
 * that version meets the minimum for its platform. getVersion tries the Android pattern first and
 * the iOS pattern second, turns the captured text into a long, and falls back to an
 * unknown-platform version when the header is missing or neither pattern matches. checkVersion
 * then compares that long against the constant for its platform and returns either the shared
 * valid result or a too-low result carrying a formatted message. Versions that cannot be parsed
 * become -1, which is below both minimums.
 */
package de.braretix.chat.api.service;

import com.google.common.base.MoreObjects;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service for checking client versions.
 */
@Service
@ParametersAreNonnullByDefault
public class ClientVersionsService {

  public static final long API_V2_ANDROID_MIN_APP_VERSION_CODE = 30000;

  /**
   * Compared against the value iosVersion builds, so 3.0.0 encodes to 3 * 1000 * 1000 = 3,000,000
   * and is the lowest accepted iOS version.
   */
  public static final long API_V2_IOS_MIN_APP_VERSION_CODE = 3_000_000;

  private static final Logger LOG = LoggerFactory.getLogger(ClientVersionsService.class);

  /**
   * Pattern that is matched to the Android app's User-Agent header to extract the version code.
   */
  private static final Pattern ANDROID_VERSION_CODE_PATTERN =
      Pattern.compile("\\bJustConnect/(\\d+)\\b.*\\(Android/.*");

  /**
   * Pattern that is matched to the iOS app's User-Agent header to extract the version code.
   */
  private static final Pattern IOS_VERSION_CODE_PATTERN =
      Pattern.compile("\\bJustConnect/(\\d+\\.\\d+(?:\\.\\d+)?) Build/\\d+ iOS/");

  /**
   * Captures major, minor and an optional bugfix component, and the whole captured version text
   * must match, not just part of it.
   */
  private static final Pattern IOS_APP_VERSION_PATTERN =
      Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

  /**
   * Checks the given client version.
   *
   * @param version the client version
   * @return a client version check result
   */
  @Nonnull
  public ClientVersionCheckResult checkVersion(ClientVersion version) {
    // Unknown platforms, and any platform not listed, always pass, so a client whose User-Agent is
    // not recognised is never rejected here.
    switch (version.getPlatform()) {
      case ANDROID:
        if (version.getVersionCode() >= API_V2_ANDROID_MIN_APP_VERSION_CODE) {
          return ClientVersionCheckResult.VALID_VERSION_CODE_CHECK_RESULT;
        }
        final String androidErrorMessage = errorMessage(
            ClientVersion.Platform.ANDROID,
            version.getVersionCode(),
            API_V2_ANDROID_MIN_APP_VERSION_CODE
        );
        return new ClientVersionCheckResult(true, androidErrorMessage);
      case IOS:
        if (version.getVersionCode() >= API_V2_IOS_MIN_APP_VERSION_CODE) {
          return ClientVersionCheckResult.VALID_VERSION_CODE_CHECK_RESULT;
        }
        final String iosErrorMessage = errorMessage(
            ClientVersion.Platform.IOS,
            version.getVersionCode(),
            API_V2_IOS_MIN_APP_VERSION_CODE
        );
        return new ClientVersionCheckResult(true, iosErrorMessage);
      case UNKNOWN:
        return ClientVersionCheckResult.VALID_VERSION_CODE_CHECK_RESULT;
      default:
        return ClientVersionCheckResult.VALID_VERSION_CODE_CHECK_RESULT;
    }
  }

  @Nonnull
  private static String errorMessage(
      ClientVersion.Platform platform, long versionCode, long minimumVersionCode) {
    return String.format(
        "The app version code is too low. Found version %d, min version for %s is %d",
        versionCode,
        platform.displayName(),
        minimumVersionCode
    );
  }

  /**
   * Extracts the client version from the request.
   *
   * @param request the request
   * @return a client version
   */
  @Nonnull
  public static ClientVersion getVersion(HttpServletRequest request) {
    @CheckForNull final String userAgent = request.getHeader("User-Agent");
    if (userAgent == null) {
      return ClientVersion.UNKNOWN_PLATFORM_VERSION;
    }

    @CheckForNull final String androidVersionString =
        findVersionCode(userAgent, ANDROID_VERSION_CODE_PATTERN);
    if (androidVersionString != null) {
      return new ClientVersion(
          ClientVersion.Platform.ANDROID, androidVersion(androidVersionString));
    }

    @CheckForNull final String iosVersionString =
        findVersionCode(userAgent, IOS_VERSION_CODE_PATTERN);
    if (iosVersionString != null) {
      return new ClientVersion(ClientVersion.Platform.IOS, iosVersion(iosVersionString));
    }

    return ClientVersion.UNKNOWN_PLATFORM_VERSION;
  }

  /**
   * Digits that overflow a long make parseLong throw, and the -1 returned then lies below the
   * Android minimum, so such a client is reported as too low.
   */
  private static long androidVersion(String versionCode) {
    try {
      return Long.parseLong(versionCode);
    } catch (final NumberFormatException versionParseException) {
      LOG.warn("Version code \"" + versionCode + "\" cannot be parsed.");
      return -1L;
    }
  }

  private static long iosVersion(String versionCode) {
    final Matcher matcher = IOS_APP_VERSION_PATTERN.matcher(versionCode);
    // The pattern has exactly three groups, so groupCount() is always 3 and the outcome depends on
    // matches().
    if (matcher.matches() && matcher.groupCount() >= 3) {
      final String majorVersionString = matcher.group(1);
      final String minorVersionString = matcher.group(2);
      // A missing bugfix part counts as 0, so "2.15" gives 2 * 1000 + 15 = 2015, then 2015 * 1000
      // + 0 = 2,015,000, which is below the iOS minimum, while "3.1.2" gives 3,001,002; a minor or
      // bugfix part of 1000 or more spills into the next higher place.
      final String bugfixVersionString = MoreObjects.firstNonNull(matcher.group(3), "0");
      try {
        long version = Long.parseLong(majorVersionString);
        version *= 1000L;
        version += Long.parseLong(minorVersionString);
        version *= 1000L;
        version += Long.parseLong(bugfixVersionString);
        return version;
      } catch (final NumberFormatException versionParseException) {
        LOG.warn("Version code \"" + versionCode + "\" cannot be parsed.");
      }
    } else {
      LOG.warn("Version code \"" + versionCode + "\" cannot be parsed.");
    }
    return -1L;
  }

  /**
   * Extracts the version code from the User-Agent using the given pattern.
   */
  @CheckForNull
  private static String findVersionCode(String userAgent, Pattern pattern) {
    final Matcher matcher = pattern.matcher(userAgent);
    // find() searches anywhere in the header instead of requiring a full match, and group 1 is the
    // captured version text.
    final boolean found = matcher.find();
    return found ? matcher.group(1) : null;
  }
}
