/*
 * Supplies a LabelSource whose label lists every collected ModuleKey as type/path, separated by
 * single spaces. The injected key set is read once, when the component is created. Keys in the
 * shared ModuleRegistry are read again on each getLabel call and appended after that fixed part.
 */
package app.component;

import java.util.Iterator;
import java.util.Set;

import components.ComponentBuilder;
import components.ComponentContext;
import components.Dependency;

public class ScopedLabelProvider implements LabelSource {
    private final String label;
    private final ModuleRegistry registry;

    ScopedLabelProvider(Set<ModuleKey> keys, ModuleRegistry registry) {
        this.label = joinKeys(keys);
        this.registry = registry;
    }

    public static ComponentBuilder component() {
        return ComponentBuilder.builder(LabelSource.class)
                .add(Dependency.setOf(ModuleKey.class))
                .factory(ctx -> create(ctx))
                .build();
    }

    private static LabelSource create(ComponentContext ctx) {
        return new ScopedLabelProvider(ctx.getAll(ModuleKey.class), ModuleRegistry.getInstance());
    }

    /**
     * Example: keys (a, x) and (b, y) give "a/x b/y". No trailing space appears because the
     * separator is added only when another key follows.
     */
    private static String joinKeys(Set<ModuleKey> keys) {
        StringBuilder sb = new StringBuilder();
        Iterator<ModuleKey> it = keys.iterator();
        while (it.hasNext()) {
            ModuleKey k = it.next();
            sb.append(k.getTypeName()).append('/').append(k.getPath());
            if (it.hasNext()) sb.append(' ');
        }
        return sb.toString();
    }

    @Override
    public String getLabel() {
        if (registry.getKeys().isEmpty()) {
            return label;
        }
        return label + " " + joinKeys(registry.getKeys());
    }
}
