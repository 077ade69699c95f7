package factory;

import module.Module;

/** What a feature module registers with java.util.ServiceLoader: it creates the module. */
public interface ModuleFactory {
    Module create();
}
