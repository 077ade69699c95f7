package contacts;

import app.cyneza.CyneZaBase;

/**
 * Adds nothing to CyneZaBase; only its type differs.
 */
public class TeamProfileHost extends CyneZaBase {

}
