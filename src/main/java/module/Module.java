package module;

/**
 * An optional part of the app (a feature module) that MEPClientInternal.loadModule finds through
 * java.util.ServiceLoader and keeps in registry.ModuleRegistry.
 */
public interface Module {
}
