/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime, which no registry
 * this build reaches serves): the component that binding adapters are looked up on. This app's layouts
 * use no adapters, so it has no members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
