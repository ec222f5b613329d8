package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.pelbelix.MIDletBridge;

/** 精靈移動資料：由 /file/spritemove/{id} 讀取，解析成分段資料以計算目前幀。 */
public class SpriteMoveData {

    private static Class ownerClass;          // 用來找資源檔路徑的類別
    public Bounds[] steps;                      // 動作分段資料
    public int id;                            // 資源編號
    private int[] cumulativeSums;             // 每段的累積時間（用來定位幀）

    private SpriteMoveData(int id,            // 建構：給編號與資料流，載入內容
                           DataInputStream stream) {
        this.id = id;                         // 設定編號
        this.readSteps(stream);               // 讀入 steps
    }

    /**
     * Returns null when the resource is absent, so every caller must check the result. The lookup
     * class is resolved once and then cached.
     */
    public static SpriteMoveData load(int id) { // 主要入口：依編號載入資源
        Class owner;
        if (ownerClass == null) {             // 初始化 ownerClass
            owner = classForName("unnamed.SpriteMoveData");
            ownerClass = owner;
        } else {
            owner = ownerClass;
        }

        InputStream in =                      // 取得資源流
                MIDletBridge.getResourceAsStream(owner,
                        new StringBuffer()
                                .append("/file/spritemove/")
                                .append(id)
                                .toString());

        SpriteMoveData data;
        if (in != null) {                     // 有檔案就讀
            DataInputStream stream = new DataInputStream(in);
            data = new SpriteMoveData(id, stream); // 建立物件
            try { stream.close(); }           // 關閉資料流
            catch (Exception e) { e.printStackTrace(); }
        } else {
            System.out.println(new StringBuffer()
                    .append("spritemove error ")
                    .append(id).toString());
            data = null;                      // 找不到資源，回 null
        }
        return data;
    }

    /**
     * This turns the checked lookup failure into an unchecked error, so load() needs no throws
     * clause.
     */
    private static Class classForName(String name) { // 幫 Class.forName 加上錯誤轉換
        try { return Class.forName(name); }
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }

    private void readSteps(DataInputStream stream) { // 讀取 steps 陣列
        try {
            // The part count is read as a signed 16-bit value.
            this.steps = new Bounds[stream.readShort()]; // 先讀片段數量
            for (int i = 0; i < this.steps.length; ++i) { // 逐段讀入
                this.steps[i] = new Bounds(stream);
            }
        } catch (IOException e) {
            e.printStackTrace();              // 讀取錯誤印出
        }
    }

    // 根據目前時間算出目前所在的分段
    public final int stepAt(int startOffset,    // 動畫起始時間偏移
                            long elapsed) {     // 經過時間

        // The cache is rebuilt only when the number of steps changes, not when a duration changes.
        if (this.cumulativeSums == null ||    // 建立累積時間表
                this.cumulativeSums.length != this.steps.length) {

            int[] sums = new int[this.steps.length]; // 暫存累積結果
            int acc = 0;                      // 當前累積時間
            for (int i = 0; i < sums.length; ++i) { // 逐段累加
                // For durations 100, 50 and 200, this gives end times 100, 150 and 350.
                sums[i] = acc + this.steps[i].duration; // 該段結束時間
                acc = sums[i];                // 更新累積時間
            }
            this.cumulativeSums = sums;       // 儲存快取
        }

        // Windows are measured from startOffset. With an offset of 1000, the steps cover
        // [1000,1100), [1100,1150) and [1150,1350). Earlier times, and times at or after 1350,
        // give -1.
        if (elapsed < startOffset || elapsed >= this.cumulativeSums[0] + startOffset) {
            // 不在第一段內，往後尋找所在段
            for (int i = 1; i < this.cumulativeSums.length; ++i) {
                if (elapsed >= this.cumulativeSums[i - 1] + startOffset && // 落在此段
                        elapsed < this.cumulativeSums[i] + startOffset) {
                    return i;
                }
            }
            return -1;                        // 找不到，回 -1
        } else {
            return 0;                         // 在第一段，回 0
        }
    }
}
