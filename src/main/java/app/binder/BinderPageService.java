package app.binder;

import app.model.BinderElement;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.Feed;
import app.model.SigningTask;
import app.model.SignElement;
import app.model.User;

import java.util.List;

import flow.TextMessagePayload;
import app.update.DataListener;
import app.copy.CopyManager;
import app.copy.CopyItem;

/**
 * Interact with the binder pages.
 */
 public interface BinderPageService {

     /**
      * The updated element is returned through the listener. resourceNames and resourcePaths are passed
      * separately.
      */
     void updatePageElement(BinderElement element,String svgTag, List<String> resourceNames, List<String> resourcePaths, ResultCallback2<BinderElement> listener);

     /**
      * resourceNames and resourcePaths are separate lists, so they are expected to be parallel.
      * silent is the last argument, after the listener.
      */
     void createPageElement(final String svgTag, final int type, final List<String> resourceNames, final List<String> resourcePaths, final ResultCallback2<BinderElement> listener, boolean silent);

     void addElementFromFile(final String binderId, final String pageId, final List<String> ownerIds, final String description, final long time, final ResultCallback2<Feed> listener);

     /**
      * Moves a feed element from fromIndex to toIndex within the given page.
      */
     void moveElement(Feed payload, int fromIndex, int toIndex, String binderId, String pageId, List<String> ownerIds, CopyItem copy, TextMessagePayload text, ResultCallback2<Void> listener);

     void updatePageVector(String filePath, boolean generatePreview, ResultCallback2<Void> listener);

     /**
      * Subscribes to the binder page.
      */
     void watchPage(BinderPage page, PageListener listener);


     /**
      * Subscribes to the current binder page.
      */
     void subscribePage();

     public void listPageElements(ResultCallback2<List<BinderPositionComment>> listener);

     void notifyEvent(DataListener<TextMessagePayload> listener);

     void setPageLocked(BinderPage page, boolean locked, ResultCallback2<Void> listener);

     void removeEditor(ResultCallback2<Void> listener);

     /**
      * Creates a signature element on the watched page from its SVG tag.
      */
     void createPageSignatureElement(String svgTag, int type, ResultCallback2<BinderElement> listener);

     void deletePageSignatureElements(List<BinderElement> elements, ResultCallback2<Void> listener);

     void deletePageElement(BinderElement element, ResultCallback2<Void> listener);

     void unassignElement(BinderElement element, ResultCallback2<Void> listener);

     void rename(String binderId, ResultCallback2<Void> listener);

     void requestEditor(ResultCallback2<Void> listener);

     /**
      * Rotates the watched page by the given number of degrees.
      */
     void rotatePageBy(long degrees, ResultCallback2<Void> listener);

     void updateEditorType(int index, ResultCallback2<Void> listener);

     void reportError(CopyManager manager);

     /**
      * Lists the pages.
      */
     void listPages(ResultCallback2<List<BinderElement>> listener);

     void updatePageSignatureElement(BinderElement element, String svgTag, List<String> resourceNames, List<String> resourcePaths, ResultCallback2<Void> listener);

     void loadPageVector(User owner, ResultCallback2<SigningTask> listener);

     /**
      * flag is a bare int whose values are defined by the implementation.
      */
     void updateVector3(SigningTask vector, String binderId, String pageId, String annotationId, int flag, ResultCallback2<Void> listener);

     /**
      * Adds the annotation to the page.
      */
     void addPageElement(int type,
                         int index,
                         String data,
                         String id,
                         String ownerId,
                         long time,
                         List<String> ids,
                         CopyItem announce,
                         TextMessagePayload fallback,
                         ResultCallback2<BinderPositionComment> listener);


     /**
      * The element without resources. silent follows the listener, as in
      * the overload above.
      */
     void createPageElement(String svgTag, int type, ResultCallback2<BinderElement> listener, boolean silent);

     void setPageVector(BinderElement item, SigningTask binder, ResultCallback2<Void> listener);

     void updateMarkup(SignElement vector, String pageId, String binderId, String userId, boolean fillMode, ResultCallback2<Void> listener);

     /**
      * Updates the annotation data.
      */
     void updateElement3(SignElement annotationId, String data, String binderId, ResultCallback2<Void> listener);

     void updateElementData(SignElement annotationId, String data, String binderId, String pageId, ResultCallback2<Void> listener);

     /**
      * Creates the annotation data.
      */
     void createElement3(String binderId,
                         String pageId,
                         List<String> ownerId,
                         String data,
                         long size,
                         Feed originVector,
                         CopyItem binder,
                         TextMessagePayload text,
                         ResultCallback2<Feed> listener);

     void deleteElement(Feed id, ResultCallback2<Void> listener);

     /**
      * Edits a page comment (UPDATE_PAGE_COMMENT): its text, rich text and the users it mentions;
      * its position stays.
      */
     void addElements(Feed comment, String text, String richText, List<String> mentionedUserIds,
                      ResultCallback2<Void> listener);

     void submitSigneeViewTime(SigningTask signee, ResultCallback2<Void> listener);

     void clear();

     /**
      * Page change events. Element events carry lists, while page reset, change and close carry no
      * data.
      */
     interface PageListener {

         /**
          * Called when page elements are updated.
          *
          * @param data the elements updated
          */
         void onElementsUpdated(List<BinderPositionComment> data);

         /**
          * Called when page elements are created.
          *
          * @param data the elements created
          */
         void onElementsCreated(List<BinderPositionComment> data);

         /**
          * Called when page elements are deleted.
          *
          * @param data the elements deleted
          */
         void onElementsDeleted(List<BinderPositionComment> data);

         /**
          * Called without data, so the listener has to reload the whole page.
          */
         void onPageReset();

         void onPagesCreated(List<BinderElement> data);

         void onPagesUpdated(List<BinderElement> data);

         void onPageChanged();

         void onPagesDeleted(List<BinderElement> data);

         void onPageClosed();
     }
 }
