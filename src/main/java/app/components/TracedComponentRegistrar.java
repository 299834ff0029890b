/*
 * Each component that has a name is rewrapped so that its factory pushes that name onto
 * ComponentTrace before creating the instance and pops it afterwards. Unnamed components pass
 * through unchanged, and the returned list keeps the registrar's order.
 */
package app.components;

import com.google.firebase.components.ComponentRegistrar;

import components.Component;
import components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TracedComponentRegistrar implements ComponentRegistrarProcessor {

  // Wraps the factory of every named component so that its creation is traced.
  @Override
  public List wrapComponents(ComponentRegistrar instance) {
    List<Component<?>> traced = new ArrayList<>();
    for (Component component : instance.getComponents()) {
      String componentName = component.getName();
      if (componentName != null) {
        // The lambda needs an effectively final copy, because component is reassigned on the next
        // line.
        Component original = component;
        component =
            component.withFactory(
                container -> {
                  try {
                    ComponentTrace.pushTrace(componentName);
                    return original.getFactory().create(container);
                  } finally {
                    ComponentTrace.popTrace();
                  }
                });
      }
      traced.add(component);
    }
    return traced;
  }
}
