package flow;

import java.io.Serializable;

/**
 * Something the user must pick or read before a flow step can go on (a mandatory read attachment:
 * FlowData). The page viewer gets it in its intent.
 */
public interface SelectableItem extends Serializable {
}
