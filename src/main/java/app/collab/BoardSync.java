/*
 * Keeps the signed-in user's board list in step with the remote "sr_boards" collection by
 * extending SyncedListManager with the client, the client's user id and that collection name.
 * parseItems turns a full load of JSON entries into UserBinder items keyed by user id and board
 * id, while applyChanges merges incremental change records into the shared items collection and
 * reports each affected binder as new, modified or deleted.
 */
package app.collab;

import api.Remote.ApiClient;

import api.json.JsonWrapper;

import app.model.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class BoardSync extends SyncedListManager<UserBinder>{

    public BoardSync(ApiClient apiClient) {
        super(apiClient, apiClient.getUserId(), "sr_boards");
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<JsonWrapper> jsons) {
        Collection<UserBinder> result = new ArrayList<>();
        for(JsonWrapper json:jsons){
            String boardId = json.getString("id");
            result.add(new UserBinder(userId,boardId));
        }

        return result;
    }

    @Override
    protected void applyChanges(Collection<JsonWrapper> changes, Collection<UserBinder> outNew, Collection<UserBinder> outModified, Collection<UserBinder> outDeleted) {
        for(JsonWrapper json:changes){
            String boardId = json.getString("id");
            UserBinder b = new UserBinder(userId,boardId);

            String operation = json.getString("operation");
            // ADD and UPDATE are handled alike: a binder already equal to one in items is only
            // reported as modified, so a repeated ADD never duplicates it; otherwise it is
            // appended and reported as new.
            if("ADD".equals(operation) || "UPDATE".equals(operation)){
                if(items.contains(b)){
                    outModified.add(b);
                }else{
                    items.add(b);
                    outNew.add(b);
                }
            }else if("DELETE".equals(operation)){
                // Removal goes through the iterator so every equal entry can be dropped
                // mid-traversal without a ConcurrentModificationException; records with any other
                // operation are ignored.
                Iterator<UserBinder> iterator = items.iterator();
                while(iterator.hasNext()){
                    UserBinder member = iterator.next();
                    if(b.equals(member)){
                        iterator.remove();
                        outDeleted.add(member);
                    }
                }
            }
        }
    }

}
