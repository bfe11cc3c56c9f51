/*
 * Base for the app-details data binding. It holds the three views the layout exposes publicly and
 * the AppDetails model, and leaves setViewModel to the concrete binding. In
 * AppDetailsGoogleDetailsBinding, setViewModel stores the model, marks it dirty and requests a
 * rebind.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.ViewDataBinding;

import app.scraper.AppDetails;

public abstract class PlayStoreBinding extends ViewDataBinding {
  public final LinearLayout layGoogleDetails;

  public final ContentLoadingProgressBar progressBarPlaystore;

  public final SwitchCompat toggleSwitch;

  /**
   * Set by the subclass's setViewModel and read when bindings run; it is null until a model is
   * set.
   */
  protected AppDetails mViewModel;

  protected PlayStoreBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout layGoogleDetails, ContentLoadingProgressBar progressBarPlaystore,
      SwitchCompat toggleSwitch) {
    super(_bindingComponent, _root, _localFieldCount);
    this.layGoogleDetails = layGoogleDetails;
    this.progressBarPlaystore = progressBarPlaystore;
    this.toggleSwitch = toggleSwitch;
  }

  public abstract void setViewModel(AppDetails viewModel);
}
