/*
 * Holds the loaded stamp sets, scenes and stamps in one process-wide instance and builds the lists
 * the stamp screens show. initialize stores the three lists, links each non-privilege stamp into
 * its set and scene, and builds sortedStampList with new stamps first. It must run before
 * findStamp or createMyStampEditorList can find anything. createMyStampEditorList then maps stamp
 * IDs to selectable items, and reset drops the instance and its lists so the next getInstance
 * starts empty with loaded false.
 */
package app.stamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import app.log.Logger2;
import jp.co.sylalio.conanportal.android.app.model.StampItem;
import jp.co.sylalio.conanportal.android.app.model.StampSceneItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;

public class StampDataManager {
    /**
     * Created lazily by getInstance and cleared by reset.
     */
    private static StampDataManager instance = null;
    /**
     * Stamp Set List
     */
    protected List stampSets;
    /**
     * Scene list
     */
    protected List sceneList;
    /**
     * Stamp list
     */
    protected List stampList;

    final boolean active = true;
    /*
        My Stamp EDITORで使用するリスト
     */
    protected List myStampEditorList = null;

    /*
        表示用スタンプ
        NEWスタンプ、過去のスタンプの順。それぞれランダム並び。
     */
    protected List sortedStampList = null;

    protected boolean loaded = false;
    
    // ****************************************************************
    // Singleton
    
    private StampDataManager() {
    }

    public static StampDataManager getInstance() {
        if (instance == null) {
            instance = new StampDataManager();
        }
        return instance;
    }

    public static void reset() {
        if (instance == null)
            return;

        instance.stampSets = null;
        instance.sceneList = null;
        instance.stampList = null;
        instance.myStampEditorList = null;
        instance.sortedStampList = null;

        // Nulling the fields first also empties the old object for any caller still holding a
        // reference to it.
        instance = null;
    }

    /**
     * マイスタンプ編集用のリストをクリア
     */
    public void clearMyStampEditorList(){
        myStampEditorList = null;
    }

    /**
     * マイスタンプ編集用のリストを作成
     *
     * @param ids スタンプIDのリスト
     */
    public void createMyStampEditorList(List ids) {
        // findStamp cannot resolve IDs without stampList, so the editor list is left as it was.
        if (stampList == null) {
            Logger2.log("StampDataManager:createMyStampEditorList エラー！allStampが作成されていないのにMyスタンプデータを作成しようとしました");
            return;
        }

        if (ids == null) {
            myStampEditorList = null;
            return;
        }

        // IDs with no matching stamp are skipped, so the list can be shorter than ids. Order
        // follows ids, and duplicate IDs produce duplicate entries.
        myStampEditorList = new ArrayList(ids.size());

        Iterator iterator = ids.iterator();
        while (iterator.hasNext()) {
            Integer id = (Integer) iterator.next();
            StampItem stamp = findStamp(id);
            if (stamp != null) {
                StampSelectItem listItem = new StampSelectItem(stamp);
                myStampEditorList.add(listItem);
            }
        }
    }

    public void initialize(List stampSets, List scenes, List stamps) {
        stampList = stamps;
        this.stampSets = stampSets;
        this.sceneList = scenes;

        // 表示用スタンプを作成
        //  NEWスタンプ、通常スタンプリストをシャッフルして結合
        sortedStampList = new ArrayList(stamps.size());
        List newStamps = new ArrayList();
        List normalStamps = new ArrayList();

        Iterator iterator = stamps.iterator();
        while (iterator.hasNext()) {
            StampItem stamp = (StampItem) iterator.next();

            // セットを検索
            StampSetItem set = findStampSet(stamp.parent_id);

            // Privilege stamps are skipped after the thumbnail item is built, so they end up in
            // neither display list and in no set or scene.
            StampThumbnailItem listItem = new StampThumbnailItem(stamp, set);
            if (stamp.is_privilege) {
                continue;
            }
            if (stamp.is_new) {
                newStamps.add(listItem);
            } else {
                normalStamps.add(listItem);
            }

            // セットにアイテムを登録
            set.addContents(stamp);

            // シーンにアイテムを登録
            StampSceneItem scene = findScene(stamp.scene_id);
            if (scene != null) {
                scene.addContents(stamp);
            }
        }

        // One time-seeded generator serves both shuffles. Example: A and B new, C and D normal, E
        // privilege gives a random order of A,B followed by a random order of C,D, with E left
        // out.
        Random random = new Random(System.currentTimeMillis());
        if (newStamps.size() > 0) {
            Collections.shuffle(newStamps, random);

            sortedStampList.addAll(newStamps);
        }

        if (normalStamps.size() > 0) {
            Collections.shuffle(normalStamps, random);

            sortedStampList.addAll(normalStamps);
        }

        // Set only after sortedStampList is complete, so isLoaded reports true once all lists are
        // in place.
        setLoaded(true);
    }

    /**
     * シャッフルされたリストを返す
     * NEWスタンプ、過去のスタンプの順。それぞれランダム並び。
     */
    public List getSortedStampList() {
        return sortedStampList;
    }

    /**
     * スタンプを検索
     */
    public StampItem findStamp(Integer id) {
        if (stampList == null) {
            return null;
        }

        // Binary search needs stampList sorted by ID. Collections.binarySearch calls each
        // element's compareTo with the Integer id, so the elements must compare against an
        // Integer. A negative index means not found.
        int index = Collections.binarySearch(stampList, id);
        if (index < 0) {
            return null;
        }

        return (StampItem) stampList.get(index);
    }

    /**
     * Myスタンプリストを返す。
     */
    public List getMyStampEditorList() {
        return myStampEditorList;
    }

    /**
     * シーンを検索
     */
    public StampSceneItem findScene(int id) {
        if (sceneList == null) {
            return null;
        }

        // Same sorted-by-ID precondition as findStamp, applied here to sceneList.
        int index = Collections.binarySearch(sceneList, id);
        if (index < 0) {
            return null;
        }

        return (StampSceneItem) sceneList.get(index);
    }

    /**
     * シーンリストを返す
     */
    public List getSceneList() {
        return sceneList;
    }

    /**
     * スタンプセットを検索
     */
    public StampSetItem findStampSet(int id) {
        if (stampSets == null) {
            return null;
        }

        // A linear scan, so stampSets need not be sorted; the first set with a matching ID wins.
        for (Iterator iterator = stampSets.iterator(); iterator.hasNext();) {
            StampSetItem set = (StampSetItem)iterator.next();
            if (set.id == id) {
                return set;
            }
        }

        return null;
    }

    /**
     * スタンプセットリストを返す
     */
    public List getStampSets() {
        return stampSets;
    }

    public boolean isLoaded() {
        return loaded;
    }

    synchronized public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
