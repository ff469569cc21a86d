/*
 * Connects ZbarScanActivity's views to its fields and click handlers. The constructor finds four
 * views by id under the given root, the window's decor view by default, assigns the two flash
 * icons to imageOff and imageOn, and attaches click listeners that call onOpenFlash, onCloseFlash,
 * onBack and onAlbum. It keeps the found views so that unbind can detach those listeners and clear
 * the activity's fields, and unbind may run only once.
 */
package cn.bingoogolapple.qrcode;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.bingoogolapple.qrcode.zbar.R;

public class ZbarScanActivity_ViewBinding implements Unbinder {
  private ZbarScanActivity target;

  private View flashOffView;
  private View flashOnView;
  private View backView;
  private View albumView;

  public ZbarScanActivity_ViewBinding(ZbarScanActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ZbarScanActivity_ViewBinding(final ZbarScanActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout; the description text names the
    // field and method for that error message.
    view = Utils.findRequiredView(source, R.id.iv_flashoff, "field 'imageOff' and method 'onOpenFlash'");
    target.imageOff = Utils.castView(view, R.id.iv_flashoff, "field 'imageOff'", ImageView.class);
    flashOffView = view;
    // DebouncingOnClickListener drops a click that arrives too soon after one it has already
    // handled, so a quick double tap does not toggle the flash twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenFlash(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_flashon, "field 'imageOn' and method 'onCloseFlash'");
    target.imageOn = Utils.castView(view, R.id.iv_flashon, "field 'imageOn'", ImageView.class);
    flashOnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseFlash(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onBack'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_album, "method 'onAlbum'");
    albumView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAlbum(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ZbarScanActivity target = this.target;
    // target is cleared first, so a second call fails here instead of touching listeners that are
    // already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageOff = null;
    target.imageOn = null;

    flashOffView.setOnClickListener(null);
    flashOffView = null;
    flashOnView.setOnClickListener(null);
    flashOnView = null;
    backView.setOnClickListener(null);
    backView = null;
    albumView.setOnClickListener(null);
    albumView = null;
  }
}
