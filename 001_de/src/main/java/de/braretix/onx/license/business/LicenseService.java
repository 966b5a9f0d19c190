package de.braretix.onx.license.business;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Service;

import de.braretix.onx.license.shared.model.LicenseInfo;

/**
 * The installation's licence. None is installed here (its issuer is outside this repository), and
 * nothing here makes or passes one: the answer is always "not licensed".
 */
@Service
public class LicenseService {

  @Nonnull
  public LicenseInfo getLicenseInfo() {
    // Returns a new object on each call, always with licensed set to false.
    return new LicenseInfo(false);
  }
}
