package app.events2;

/**
 * Posted on the EventBus each time the signed-in user comes online; ApplicationDelegate's
 * isForceUpgrading() then tells whether the server asks for a forced upgrade.
 */
public class AppEvent {
}
