/*
 * Builds component registrations that each add a ModuleKey to a set of ModuleKey. forKeys
 * contributes a fixed key. forResolver declares a required Context and, when the set is assembled,
 * asks the given ContextResolver for the path using that Context.
 */
package app.component;

import android.content.Context;

import components.ComponentBuilder;
import components.ComponentContext;
import components.Dependency;

public abstract class ItemComponents {

    public interface ContextResolver {
        String resolvePath(Object carrier);
    }

    public static ComponentBuilder forKeys(String typeName, String path) {
        return ComponentBuilder.intoSet(ModuleKey.create(typeName, path), ModuleKey.class);
    }

    public static ComponentBuilder forResolver(String typeName, ContextResolver resolver) {
        return ComponentBuilder.intoSetBuilder(ModuleKey.class)
                .add(Dependency.required(Context.class))
                .factory(ctx -> createItem(typeName, resolver, ctx))
                .build();
    }

    private static ModuleKey createItem(String typeName, ContextResolver resolver, ComponentContext ctx) {
        return ModuleKey.create(typeName, resolver.resolvePath(ctx.get(Context.class)));
    }
}
