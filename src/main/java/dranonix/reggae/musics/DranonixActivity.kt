/*
 * A drum-pad screen: touching the pads plays short bass, slap and aigue samples through a
 * SoundPool, while a song list plays a backing track through one MediaPlayer at a time. The list
 * shows five bundled songs first, then any device audio that loadSongs reads from MediaStore once
 * storage permission is granted. List positions 0 to 4 map to bundled resources, and later
 * positions map to songPaths offset by five. The SoundPool is released in onPause and rebuilt by
 * loadSounds in onResume, which also refreshes the three sample ids. The player is released before
 * each new track and in onDestroy, and a picker mode toggled by the list button, cancel and back
 * swaps the pad board for the song list.
 */
package dranonix.reggae.musics

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.app.ActivityCompat
import kotlinx.android.synthetic.main.activity_main2.*

@SuppressLint("Registered")
class DranonixActivity : BaseActivity() {
    // Set by loadSongs: true only when the MediaStore query returned at least one row.
    private var hasMusic = false
    private var soundPool: SoundPool? = null
    private var mediaPlayer: MediaPlayer? = null
    // Sample ids returned by SoundPool.load belong to the pool that loaded them, so loadSounds
    // reassigns all three each time it rebuilds the pool.
    private var aigueSoundId = 0
    private var bassSoundId = 0
    private var slapSoundId = 0
    // Player volume from 0 to 1 for both channels, set by the volume dialog and applied to each
    // newly created player.
    private var volume = 1f
    var songAdapter: ArrayAdapter<String>? = null
    // Raw resources indexed by list position 0 to 4; their count of five matches defaultSongTitles
    // and is the offset subtracted when mapping later positions to songPaths.
    private val reggaeSongIds = intArrayOf(
            R.raw.reggae_1,
            R.raw.reggae_2,
            R.raw.reggae_3,
            R.raw.reggae_4,
            R.raw.reggae_6
    )
    private var currentSong: String? = null
    // Empty, so songPaths starts with no entries and holds only device paths, while songTitles
    // starts with the five default titles.
    private var initialSongPaths = arrayOf<String>()
    private var songTitles = ArrayList<String>()
    private val defaultSongTitles = arrayOf(
            "Dranonix Song 1",
            "Dranonix Song 2",
            "Dranonix Song 3",
            "Dranonix Song 4",
            "Dranonix Song 5"
    )
    // True while the song list replaces the pad board; onBackPressed uses it to close the list
    // instead of leaving the screen.
    private var inSongPicker = false
    private var songPaths = ArrayList<String>()

    // In picker mode back only restores the board; otherwise the activity finishes, both audio
    // objects are released, and the ad from getAd is shown if it has loaded.
    override fun onBackPressed() {
        if (inSongPicker) {
            btn_pilih_lagu.visibility = View.VISIBLE
            btn_cancle.visibility = View.GONE
            inSongPicker = false
            ll_board.visibility = View.VISIBLE
            layout_song.visibility = View.GONE
        } else {
            super.onBackPressed()
            soundPool!!.release()
            mediaPlayer?.release()
            if (getAd()!!.isLoaded()) {
                getAd()!!.show()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)


        // Replaced at once by loadSounds, which releases this pool and builds one with seven
        // streams.
        soundPool = SoundPool(5, AudioManager.STREAM_MUSIC, 0)
        mediaPlayer = MediaPlayer()
        initBase()
        // leave when the app name or id has been changed
        if (getString(R.string.app_name) != "Dranonix Reggae" || BuildConfig.APPLICATION_ID != "dranonix.reggae.musics") {
            handleInvalidApp()
            Log.d("xzxzx", "")
            onBackPressed()
            finish()
        }
        getSharedPreferences("position", Context.MODE_MULTI_PROCESS)
        getSharedPreferences("permissionStorage", MODE_PRIVATE)
        getSharedPreferences("permissionStorage2", MODE_PRIVATE)
        loadSounds()
        songTitles = ArrayList()
        val initialSongTitlesList = listOf(*defaultSongTitles)
        songPaths = ArrayList(listOf(*initialSongPaths))
        // Puts the five default titles first so adapter positions 0 to 4 line up with
        // reggaeSongIds.
        for (i in initialSongTitlesList.indices) {
            currentSong = initialSongTitlesList[i]
            songTitles.add(currentSong!!)
        }
        // Loads device songs now if reading storage is already allowed, otherwise after the
        // permission callback.
        requestStorageAndLoad()
        iv_volume.setOnClickListener { showVolumeDialog() }

        // Plays only on ACTION_DOWN or a null event, so a held finger sounds once; returning true
        // consumes every event, including move and up. The play arguments are full left and right
        // volume, priority 0 and no looping, and each pad animates btn_jembe rather than itself.
        btn_bass.setOnTouchListener { _, evn ->
            if (evn == null || evn.action == MotionEvent.ACTION_DOWN) {
                val aniFade = AnimationUtils.loadAnimation(this@DranonixActivity, R.anim.button)
                btn_jembe.startAnimation(aniFade)
                soundPool!!.play(bassSoundId, 1f, 1f, 0, 0, 0f)
            }
            return@setOnTouchListener true
        }

        // Both slap pads share slapSoundId, as both tone pads below share aigueSoundId.
        btn_slak1.setOnTouchListener { _, evn ->
            if (evn == null || evn.action == MotionEvent.ACTION_DOWN) {
                val aniFade = AnimationUtils.loadAnimation(this@DranonixActivity, R.anim.button)
                btn_jembe.startAnimation(aniFade)
                soundPool!!.play(slapSoundId, 1f, 1f, 0, 0, 0f)
            }
            return@setOnTouchListener true
        }

        btn_slak2.setOnTouchListener { _, evn ->
            if (evn == null || evn.action == MotionEvent.ACTION_DOWN) {
                val aniFade = AnimationUtils.loadAnimation(this@DranonixActivity, R.anim.button)
                btn_jembe.startAnimation(aniFade)
                soundPool!!.play(slapSoundId, 1f, 1f, 0, 0, 0f)
            }
            return@setOnTouchListener true
        }

        btn_tone.setOnTouchListener { _, evn ->
            if (evn == null || evn.action == MotionEvent.ACTION_DOWN) {
                val aniFade = AnimationUtils.loadAnimation(this@DranonixActivity, R.anim.button)
                btn_jembe.startAnimation(aniFade)
                soundPool!!.play(aigueSoundId, 1f, 1f, 0, 0, 0f)
            }
            return@setOnTouchListener true
        }

        btn_tone2.setOnTouchListener { _, evn ->
            if (evn == null || evn.action == MotionEvent.ACTION_DOWN) {
                val aniFade = AnimationUtils.loadAnimation(this@DranonixActivity, R.anim.button)
                btn_jembe.startAnimation(aniFade)
                soundPool!!.play(aigueSoundId, 1f, 1f, 0, 0, 0f)
            }
            return@setOnTouchListener true
        }

        btn_pilih_lagu.setOnClickListener {
            layout_song.visibility = View.VISIBLE
            btn_cancle.visibility = View.VISIBLE
            inSongPicker = true
            ll_board.visibility = View.GONE
        }

        btn_cancle.setOnClickListener {
            btn_pilih_lagu.visibility = View.VISIBLE
            inSongPicker = false
            ll_board.visibility = View.VISIBLE
            layout_song.visibility = View.GONE
        }

        // Stops without releasing; the next selection releases this player before creating
        // another.
        btn_stop.setOnClickListener {
            btn_stop.visibility = View.GONE
            mediaPlayer?.stop()
        }
    }


    // The loaded samples go with the released pool; onResume calls loadSounds to rebuild the pool
    // and reload them.
    override fun onPause() {
        super.onPause()
        soundPool!!.release()
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
    }

    override fun onResume() {
        super.onResume()
        loadSounds()
    }

    // Appends each device row's title and file path in the same order, so songTitles[5 + k] and
    // songPaths[k] describe the same track. The adapter wraps the songTitles list itself and is
    // set even when the query fails, so the five bundled songs stay selectable.
    private fun loadSongs() {

        val contentResolver = this.contentResolver
        val songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // Null projection, selection and sort order: all columns of every external audio row, in
        // the provider's default order.
        val songCursor: Cursor? = contentResolver.query(songUri, null, null, null, null)
        if (songCursor == null) {
            Toast.makeText(this, "Something Went Wrong.", Toast.LENGTH_LONG).show()
        } else if (songCursor.moveToFirst()) {
            hasMusic = true
            val titleColumn = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
            val pathColumn = songCursor.getColumnIndex(MediaStore.Audio.Media.DATA)
            do {
                val currentTitle = songCursor.getString(titleColumn)
                val currentLocation = songCursor.getString(pathColumn)
                songPaths.add(currentLocation)
                songTitles.add(currentTitle)
            } while (songCursor.moveToNext())
        } else {
            hasMusic = false
            Toast.makeText(this, "No Music Found on SD Card.", Toast.LENGTH_LONG).show()
        }
        songCursor?.close()
        songAdapter = ArrayAdapter(
                this@DranonixActivity,
                android.R.layout.simple_list_item_1,
                songTitles
        )
        songRecyclerView.setAdapter(songAdapter)
        Log.d("isinya adapter = ", songAdapter!!.getCount().toString())
        Log.d("isinya status = ", hasMusic.toString())
        Log.d("isinya lagu = ", reggaeSongIds.size.toString())
        // Closes the list, then picks a source: with device songs present, positions above 4 play
        // songPaths[pos - 5], while positions 0 to 4 always end in a bundled resource, either
        // through startPlayback or playReggaeSong.
        songRecyclerView.setOnItemClickListener { adapterView, view, pos, l ->

            val songNumber = pos + 1
            Log.d("isinya klik = ", songNumber.toString())
            layout_song.visibility = View.GONE
            ll_board.visibility = View.VISIBLE
            inSongPicker = false


            if (hasMusic) {
                // More than five entries means at least one device title was appended.
                if (songAdapter!!.getCount() > reggaeSongIds.size) {
                    val deviceSongCount: Int = songPaths.size
                    val bundledSongCount: Int = reggaeSongIds.size
                    if (deviceSongCount > songNumber || bundledSongCount < songNumber) {
                        // A device song: pos 7 gives songNumber 8, and 8 - 5 - 1 = 2 selects
                        // songPaths[2].
                        if (songNumber > bundledSongCount) {
                            Log.d("isinya B = ", (songNumber - reggaeSongIds.size - 1).toString())
                            startPlayback(songPaths[songNumber - reggaeSongIds.size - 1], pos)
                        } else {
                            Log.d("isinya C = ", pos.toString())
                            // pos is below deviceSongCount here, so the index is in range, and
                            // startPlayback ignores this path because pos is 0 to 4.
                            startPlayback(songPaths[pos], pos)
                        }
                    } else {
                        Log.d("isinya A = ", (pos - deviceSongCount).toString())
                        // Reached only for songNumber 1 to 5 (pos 0 to 4), so the empty path is
                        // never parsed.
                        startPlayback("", pos)
                    }
                } else {
                    playReggaeSong(pos)
                }
            } else {
                playReggaeSong(pos)
            }
            btn_stop.visibility = View.VISIBLE
        }


    }


    private fun startPlayback(lagu: String, pos: Int) {
        // Positions 0 to 4 are the bundled songs; other positions play the given path.
        // MediaPlayer.create returns null when it cannot prepare the source, which is why the
        // player is used through safe calls.
        mediaPlayer?.release()
        if (pos == 0 || pos == 1 || pos == 2 || pos == 3 || pos == 4 ) {
            Log.d("gogs1", pos.toString())
            mediaPlayer = MediaPlayer.create(applicationContext, reggaeSongIds[pos])
            Log.d("gogs1", "baha")
        } else {
            Log.d("gogs1", "bihi")
            mediaPlayer = MediaPlayer.create(applicationContext, Uri.parse(lagu))
        }
        mediaPlayer?.setVolume(volume, volume)
        mediaPlayer?.start()
    }

    // Releases any existing pool first, so the calls from onCreate and onResume keep a single live
    // pool; each sample is loaded with priority 1.
    fun loadSounds() {
        soundPool?.release()
        soundPool = SoundPool(7, AudioManager.STREAM_MUSIC, 0)

        bassSoundId = soundPool!!.load(this, R.raw.bass, 1)
        slapSoundId = soundPool!!.load(this, R.raw.slap, 1)
        aigueSoundId = soundPool!!.load(this, R.raw.aigue, 1)

    }

    // position must be 0 to 4, since it indexes reggaeSongIds directly.
    fun playReggaeSong(position: Int) {
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer.create(applicationContext, reggaeSongIds[position])
        mediaPlayer?.setVolume(volume, volume)
        mediaPlayer?.start()
    }

    // Each move recomputes volume as 1 - ln(100 - progress) / ln(100) and applies it to the
    // current player: progress 0 gives 0, 50 gives about 0.15, 90 gives 0.5 and 99 gives 1, so
    // most of the rise comes near the top of the bar.
    fun showVolumeDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        @SuppressLint("InflateParams") val view = inflater.inflate(R.layout.dialog_volume, null)
        val seekBar = view.findViewById<View>(R.id.seekBar) as SeekBar
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                this@DranonixActivity.volume =
                        (1.0 - Math.log(100.0 - progress) / Math.log(100.0))
                                .toFloat()
                mediaPlayer?.setVolume(volume, volume)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        builder.setTitle("Setting Volume Music")
        builder.setView(view)
        builder.show()
    }

    // Request code 3 matches requestStorageAndLoad; firstOrNull treats an empty result, as from a
    // cancelled request, as not granted.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 3 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            loadSongs()
        }
    }

    // Returns true when songs were loaded right away and false when the answer will arrive in
    // onRequestPermissionsResult.
    private fun requestStorageAndLoad(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                Log.v("TAGNYA", "Permission is revoked1")
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 3
                )
                return false
            } else {
                Log.v("TAGNYA", "Permission is granted1")
                loadSongs()
                return true
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAGNYA", "Permission is granted1")
            loadSongs()
            return true
        }
    }
}
