package com.belrazo.cards.entity;

import java.io.Serializable;

/**
 * Base of the card entities that Gson reads from a card's JSON. It declares no fields, so each
 * entity's own fields are the JSON keys.
 */
public abstract class EntityBase implements Serializable {
}
