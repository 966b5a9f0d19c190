package de.braretix.onx.container.business;

import org.springframework.stereotype.Service;

/**
 * The entities (spaces) of the web app; the shell page names none of them.
 */
@Service
public class EntityService {
}
