/*
 * Answers questions about a BinderReference by walking its referenced entities, each of which may
 * be a File2 file or a BinderPage page. It reports whether every conversion has finished, whether
 * every page type is supported (through PageHelper), and what title the first entity shows. The
 * checks skip entities of any other class, and such an entity gives a null title when it comes
 * first.
 */
package app.image;

import app.model.BinderPage;
import app.model.BinderReference;
import app.model.EntityBase;
import app.model.File2;

import java.util.List;

public class BinderItemChecks {
    public static boolean isAllLoaded(BinderReference item) {
        // Returns false at the first unfinished File2, whether it is listed directly or is a
        // page's file. A page with no file counts as loaded, and an empty list gives true.
        List<EntityBase> items = item.getReferenceFiles();
        for (EntityBase entity : items) {
            if (entity instanceof File2) {
                File2 file2 = (File2) entity;
                if (!file2.isConvertFinished()) {
                    return false;
                }
            } else if (entity instanceof BinderPage) {
                BinderPage page = (BinderPage)entity;
                File2 file2 = page.getFile();
                if (file2 != null && !file2.isConvertFinished()) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean allItemsSupported(BinderReference item) {
        List<EntityBase> items = item.getReferenceFiles();
        for (EntityBase entity : items) {
            if (entity instanceof BinderPage) {
                boolean result = PageHelper.isSupportedType((BinderPage) entity);
                if (!result) {
                    return false;
                }
            } else if(entity instanceof File2){
                // A File2 passes only if PageHelper.allSupported accepts its pages. That method
                // rejects a null or empty page list, so a file with no pages makes the whole check
                // false.
                List<BinderPage> pages = ((File2) entity).getPages();
                if(!PageHelper.allSupported(pages)){
                    return false;
                }
            }
        }
        return true;
    }
    public static String getFirstTitle(BinderReference binderReference) {
        if (binderReference != null) {
            List<EntityBase> items = binderReference.getReferenceFiles();
            // A null reference, a null or empty list, or a null first item all end in an empty
            // string. A first item that is neither a file nor a page gives null.
            if (items != null && !items.isEmpty()) {
                EntityBase firstItem = items.get(0);
                if (firstItem != null) {
                    if (firstItem instanceof File2) {
                        return FileListUtils.getTitle(firstItem);
                    } else if (firstItem instanceof BinderPage) {
                        return PageHelper.getPageTitle((BinderPage) firstItem);
                    }
                    return null;
                }
            }
        }
        return "";
    }

    /** The name of the reference's first file or page (as getFirstTitle). */
    public static String getFileName(BinderReference binderReference) {
        return getFirstTitle(binderReference);
    }
}
