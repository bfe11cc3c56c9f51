/*
 * Wraps each component from a Firebase component registrar so that creating a named component runs
 * inside an Android trace section labelled with its name, while unnamed components pass through
 * unchanged. processRegistrar returns a new list in the registrar's order. runWithTrace opens the
 * section, calls the original factory and closes the section in finally, so the section ends even
 * when the factory throws.
 */
package app.firebase;

import android.os.Trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {
  private static Object runWithTrace(String name, Component component, ComponentContainer container) {
    try {
      Trace.beginSection(name);
      return component.getFactory().create(container);
    } finally {
      Trace.endSection();
    }
  }

  @Override
  public List processRegistrar(ComponentRegistrar componentRegistrar) {
    ArrayList arrayList = new ArrayList();
    for (Component component : (List<Component<?>>) componentRegistrar.getComponents()) {
      String name = component.getName();
      if (name != null) {
        // The loop variable is reassigned on the next line, so the lambda cannot capture it; this
        // copy keeps the unwrapped component, and calling its factory avoids the wrapper calling
        // itself.
        Component original = component;
        // Named components get a factory that runs inside a trace section.
        component = component.withFactory(container -> runWithTrace(name, original, container));
      }
      arrayList.add(component);
    }
    return arrayList;
  }
}
