package de.braretix.onx.common.business.configfile;

import org.springframework.stereotype.Service;

/**
 * The installation's configuration file; the settings of this web app are its application.yml and
 * settings table, so it holds nothing of its own.
 */
@Service
public class ConfigService {
}
