/*
 * Lists past connection nodes from the "HistoryNode" preference and returns the one the user
 * picks. The stored string is decoded with HistoryNode.decrypt, and each HostInfo becomes a row
 * map. A custom SimpleAdapter adds a switch button to each row. Pressing it sends the row's
 * node_id back to the caller under the SWITCH result code and closes the screen.
 */
package com.calvinex.guangzi.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter

import com.calvinex.guangzi.R
import com.calvinex.guangzi.aidl.HistoryNode
import com.calvinex.guangzi.aidl.HostInfo

class HistoryActivity : BaseActivity() {
  private var simpleAdapter: SimpleAdapter? = null
  var dataMapList: MutableList<MutableMap<String, Any?>> = mutableListOf()
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_history)
    init()
  }

  private fun init() {
    simpleAdapter =
        object :
            SimpleAdapter(
                this@HistoryActivity,
                dataMapList,
                R.layout.item_node,
                arrayOf("time", "mask_ip", "name"),
                intArrayOf(R.id.time, R.id.desc, R.id.value)
            ) {
          override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = super.getView(position, convertView, parent)
            val button: Button = view.findViewById(R.id.mSwitch)
            // The position is stored on the button because rows are recycled. The listener reads
            // the tag, so a reused button acts for its current row.
            button.tag = position
            button.setOnClickListener { v: View ->
              val pos = v.tag as Int?
              if (pos != null) {
                val intent =
                    Intent().apply { putExtra("data", dataMapList[pos]["node_id"] as Int) }
                setResult(SWITCH, intent)
                finish()
              }
            }
            return view
          }
        }
    findViewById<ListView>(R.id.list_view).adapter = simpleAdapter
    sharedPreferences().getString("HistoryNode", "")?.let { hostNodeStr ->
      val historyNode = HistoryNode.decrypt(hostNodeStr)
      historyNode.data.forEach { dataMapList.add(obtainMap(it)) }
      simpleAdapter?.notifyDataSetChanged()
    }

    findViewById<ImageView>(R.id.backBtn).setOnClickListener { finish() }
  }

  private fun obtainMap(item: HostInfo): MutableMap<String, Any?> {
    return mutableMapOf<String, Any?>().apply {
      // Only time, mask_ip and name are shown, and their keys must match the adapter's from array.
      this["node_id"] = item.nodeId
      this["time"] = item.time
      this["mask_ip"] = item.maskIp
      this["name"] = item.name
    }
  }

  companion object {
    const val REQUEST_CODE = 23
    const val SWITCH = 20000
  }
}
