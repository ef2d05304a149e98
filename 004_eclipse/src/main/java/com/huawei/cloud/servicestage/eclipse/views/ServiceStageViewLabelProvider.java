/*
 * Gives the tree viewer its labels and icons: the text is each node's toString, and the icon is a
 * workbench shared image picked by node type. Groups get a folder, contracts get a file, and
 * models, the root and anything else get the generic element image.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.eclipse.models.AppContractNode;
import com.huawei.cloud.servicestage.eclipse.models.AppGroupNode;
import com.huawei.cloud.servicestage.eclipse.models.AppModelNode;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;

public class ServiceStageViewLabelProvider extends LabelProvider {
  private IWorkbench workbench;

  public ServiceStageViewLabelProvider(IWorkbench workbench) {
    super();
    this.workbench = workbench;
  }

  public String getText(Object obj) {
    return obj.toString();
  }

  /**
   * The default key covers the root and unknown objects, and the model branch sets the same key
   * explicitly.
   */
  public Image getImage(Object obj) {
    String imageKey = ISharedImages.IMG_OBJ_ELEMENT;
    if (obj instanceof AppGroupNode) {
      imageKey = ISharedImages.IMG_OBJ_FOLDER;
    } else if (obj instanceof AppModelNode) {
      imageKey = ISharedImages.IMG_OBJ_ELEMENT;
    } else if (obj instanceof AppContractNode) {
      imageKey = ISharedImages.IMG_OBJ_FILE;
    }

    return workbench.getSharedImages().getImage(imageKey);
  }
}
