/*
 * Lets the user pick installed apps and saves the chosen package names as a string set under
 * "filter_package_names" in the shared preferences. Each installed package becomes a map row in
 * dataMapList, shown through a SimpleAdapter whose checkbox is bound to "is_clear". The saved set
 * is read once in init before the first load, so obtainMap can pre-check the rows already chosen.
 * Tapping a row flips both the checkbox and the row map. Save collects every checked row into a
 * new set, stores it and closes the screen.
 */
package com.calvinex.guangzi.android.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.Toast

import com.calvinex.guangzi.R

class AppFilterActivity : BaseActivity() {
  private var simpleAdapter: SimpleAdapter? = null
  /**
   * Rows backing the adapter. SimpleAdapter holds this same list object, so it is cleared and
   * refilled in place and never reassigned.
   */
  private val dataMapList: MutableList<MutableMap<String, Any?>> = mutableListOf()
  /**
   * Package names last saved. Row taps do not change this set, so it holds the saved state rather
   * than what the screen currently shows.
   */
  private var selectAppSet: Set<String> = mutableSetOf<String>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_app_filter)
    init()
  }

  private fun init() {
    simpleAdapter =
        SimpleAdapter(
            this,
            dataMapList,
            R.layout.item_config,
            arrayOf("is_clear", "app_name", "app_package_name"),
            intArrayOf(R.id.is_change, R.id.desc, R.id.value)
        )
    findViewById<ListView>(R.id.list_view).adapter = simpleAdapter
    findViewById<ListView>(R.id.list_view).setOnItemClickListener { _, view, i, _ ->
      val cb = view.findViewById<CheckBox>(R.id.is_change)
      cb.isChecked = !cb.isChecked
      // Writing back to the row map keeps the state when the view is rebound and lets Save read
      // it.
      dataMapList[i]["is_clear"] = cb.isChecked
    }
    // Must run before loadPackageList, since obtainMap reads this set to mark rows as checked.
    sharedPreferences().getStringSet("filter_package_names", selectAppSet)?.let {
      selectAppSet = it
    }
    loadPackageList()

    findViewById<ImageView>(R.id.backBtn).setOnClickListener { finish() }

    findViewById<Button>(R.id.saveBtn).setOnClickListener {
      val selectAppSets = mutableSetOf<String>()
      dataMapList.forEach {
        if (it["is_clear"] as Boolean == true) {
          val pkgName = it["app_package_name"]
          if (pkgName is String) {
            selectAppSets.add(pkgName)
          }
        }
      }
      // A new set is stored rather than editing the one returned by getStringSet.
      sharedPreferences().edit().apply {
        putStringSet("filter_package_names", selectAppSets)
        apply()
      }
      Toast.makeText(this@AppFilterActivity, "保存成功", Toast.LENGTH_SHORT).show()
      finish()
    }

    // Reloading rebuilds every row from selectAppSet, so ticks not yet saved are dropped.
    findViewById<CheckBox>(R.id.mFilterSystemAppBtn).setOnCheckedChangeListener { _, _ ->
      loadPackageList()
    }
  }

  private fun isSystemApp(pInfo: PackageInfo): Boolean {
    var isSysApp =
        ((pInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 1) // 判断是否是系统应用
    var isSysUpd =
        ((pInfo.applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1) // 判断是不是系统更新的应用
    return isSysApp || isSysUpd
  }

  private fun getPkgListNew(): List<String> {
    val result = mutableListOf<String>()
    try {
      packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES).forEach {
        result.add(it.packageName)
      }
    } catch (throwable: Throwable) {
      throwable.printStackTrace()
    }
    return result
  }

  private fun loadPackageList() {

    val intent = Intent(Intent.ACTION_MAIN, null)
    intent.addCategory(Intent.CATEGORY_LAUNCHER)
    val list = packageManager.queryIntentActivities(intent, 0)

    val appPackageHashSet = HashSet<String>()
    for (i in list.indices) {
      val packageName = list[i].activityInfo.packageName
      appPackageHashSet.add(packageName)
    }

    val packageInfoList =
        packageManager.getInstalledPackages(
            PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES
        )

    dataMapList.clear()
    packageInfoList.forEach {
      // Unqualified packageName is this activity's own package, so the app leaves itself out of
      // the list.
      if (it.packageName == packageName) {
        return@forEach
      }
      // System apps are skipped only while the filter checkbox is checked.
      if (findViewById<CheckBox>(R.id.mFilterSystemAppBtn).isChecked && isSystemApp(it)) {
        return@forEach
      }
      dataMapList.add(obtainMap(packageManager, it.applicationInfo))
    }
    simpleAdapter?.notifyDataSetChanged()
  }

  private fun obtainMap(pm: PackageManager, app: ApplicationInfo): MutableMap<String, Any?> {
    return mutableMapOf<String, Any?>().apply {
      this["app_name"] = app.loadLabel(pm)
      this["app_package_name"] = app.packageName
      this["is_clear"] = selectAppSet.contains(app.packageName)
    }
  }

  companion object {
    fun start(context: Context) {
      context.startActivity(Intent(context, AppFilterActivity::class.java))
    }
  }
}
