/*
 * Sets up and launches a Linux XFCE desktop on Android. A worker thread installs a guest root
 * filesystem and then, through ProotRunner, installs packages and a close_range shim inside it. It
 * writes a one-time desktop setup script into the guest, loads the bundled X server library and
 * starts it through the UI thread, optionally starts a bundled PulseAudio, and finally runs the
 * XFCE session on display :0. Every progress step goes through setStatus, which writes to
 * bootstrap_debug.log and updates the on-screen bar and label. Marker files in filesDir keep the
 * package and customization steps from repeating across launches, and the companion flags keep one
 * bootstrap and one X server per process.
 */
package com.weltavik.anubis

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.system.Os
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.termux.x11.MainActivity
import java.io.File
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Builds its screen in code and hands all slow work to a background thread. It runs again when the
 * Restart Desktop button relaunches it in a fresh task and process.
 */
class BootstrapActivity : Activity() {

    /**
     * Written only on the UI thread, inside setStatus's runOnUiThread block. Like progress and
     * debugLog, it stays uninitialized when onCreate takes the early-return path, but runBootstrap
     * is never started in that case.
     */
    private lateinit var status: TextView
    /**
     * Its max is 100, and the bootstrap fills 0–60 for the rootfs install, then fixed steps up to
     * 90 before the X server starts.
     */
    private lateinit var progress: ProgressBar
    /**
     * Truncated once per onCreate that gets past the xServerStarted check, then appended line by
     * line through log from the bootstrap thread and the PulseAudio reader thread.
     */
    private lateinit var debugLog: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the X display is already running, don't start another
        // bootstrap — just reopen the existing MainActivity.
        if (xServerStarted) {
            // xServerStarted lives in the companion object, so it survives this activity being
            // recreated as long as the process lives.
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing keeps this setup screen from sitting in the back stack underneath
            // MainActivity.
            finish()
            // Returns before debugLog and the views are assigned, so nothing after this point may
            // run on this path.
            return
        }

        debugLog = File(filesDir, "bootstrap_debug.log")
        // writeText replaces any earlier log, so the file starts with this attempt. Retries from
        // the Open Desktop button append to the same file.
        debugLog.writeText("--- Anubis bootstrap started ${Date()} ---\n")

        val root = FrameLayout(this).apply {
            // The dark fill shows through the splash image, which is drawn at reduced opacity on
            // top of it.
            setBackgroundColor(Color.parseColor("#12141a"))
        }

        val splash = ImageView(this).apply {
            setImageResource(R.drawable.splash_anubis)
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // At 0.35 alpha the splash blends into the dark root background behind the status text
            // and buttons.
            alpha = 0.35f
        }
        root.addView(splash)

        val overlay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // BOTTOM gravity stacks the status label, the bar and the three buttons at the foot of
            // the screen, over the splash.
            gravity = android.view.Gravity.BOTTOM
            // setPadding takes raw pixels, not dp, so the visible margins change with screen
            // density.
            setPadding(64, 64, 64, 120)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        status = TextView(this).apply {
            text = "Starting..."
            setTextColor(Color.WHITE)
            textSize = 16f
        }
        // The horizontal style gives a determinate bar that shows progress/max. The default
        // ProgressBar style is an indeterminate spinner that ignores the progress value.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // A max of 100 lets setStatus pass percentages straight through as the progress value.
            max = 100
        }

        val terminalButton = Button(this).apply {
            text = "Terminal"
            setOnClickListener {
                // Opens the terminal on top of this screen. Any bootstrap already running keeps
                // going on its worker thread.
                startActivity(Intent(this@BootstrapActivity, TerminalActivity::class.java))
            }
        }

        // Reopens the running desktop, or re-runs the bootstrap if the X
        // server was never started and no bootstrap is running.
        val openDesktopButton = Button(this).apply {
            text = "Open Desktop"
            setOnClickListener {
                // If a bootstrap is still running, the else branch still starts a thread, but
                // runBootstrap returns at once because its compareAndSet fails.
                if (xServerStarted) {
                    startActivity(Intent(this@BootstrapActivity, MainActivity::class.java))
                } else {
                    // On a worker thread, as in onCreate: runBootstrap blocks.
                    Thread { runBootstrap() }.start()
                }
            }
        }

        // Relaunches this activity in a fresh task and kills the current
        // process; the guest rootfs is left untouched.
        val restartDesktopButton = Button(this).apply {
            text = "Restart Desktop"
            setOnClickListener {
                val restartIntent = Intent(applicationContext, BootstrapActivity::class.java).apply {
                    // CLEAR_TASK together with NEW_TASK removes every activity in the current
                    // task, so the relaunched BootstrapActivity becomes the task's only activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    putExtra("com.weltavik.anubis.AUTO_OPEN_DESKTOP", true)
                }
                startActivity(restartIntent)
                // Killing the process resets the companion flags. The fresh process then finds
                // xServerStarted false and re-runs the bootstrap, but the marker files in filesDir
                // survive, so only the dpkg repair, the customization check and the X server and
                // session startup actually repeat.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }

        // The order of addView calls is the top-to-bottom order inside the vertical overlay.
        overlay.addView(status)
        overlay.addView(progress)
        overlay.addView(openDesktopButton)
        overlay.addView(restartDesktopButton)
        overlay.addView(terminalButton)
        root.addView(overlay)
        // The overlay is added after the splash, so it is drawn above it inside the FrameLayout.
        setContentView(root)

        // runBootstrap must not run on the UI thread. ProotRunner.run returns an exit code, so
        // each call waits for its command to finish, and the last one waits for the whole XFCE
        // session.
        Thread { runBootstrap() }.start()
    }

    /**
     * appendText opens, writes and closes the file on every call. Each call therefore adds one
     * complete line, and lines from different threads show up in the order the calls happen.
     */
    private fun log(line: String) {
        debugLog.appendText(line + "\n")
    }

    /**
     * The log write happens at once on the caller's thread, while the view update is queued to the
     * UI thread. Repeated calls with the same pct, such as 70 for every apt-get update line, only
     * replace the text.
     */
    private fun setStatus(pct: Int, msg: String) {
        log(msg)
        runOnUiThread {
            progress.progress = pct
            status.text = msg
        }
    }

    // Marks that the XFCE4 packages have been installed.
    private fun xfceInstalledMarker(): File =
        File(filesDir, "xfce4_installed")

    // Marks that the one-time desktop customization has been written.
    private fun desktopCustomizedMarker(): File =
        File(filesDir, "desktop_customized")

    /**
     * Writes a shell script and an XDG autostart entry into the guest's /root. Nothing runs here:
     * the desktop session runs the script later, at login.
     */
    private fun installDesktopCustomizations() {
        val rootfs = RootfsInstaller.rootfsDir(this)
        // The relative path "root/.anubis" under the rootfs is /root/.anubis as the guest sees it,
        // the same path used by the autostart Exec line below.
        val anubisDir = File(rootfs, "root/.anubis")
        // Inside the raw string below, each ${'$'} produces a literal dollar sign, so shell
        // variables reach the guest instead of being interpolated by Kotlin. trimIndent strips the
        // shared indentation so the #!/bin/sh line starts at column 0, which the shebang needs.
        // The script checks its own .setup_done marker in the guest, separate from the host-side
        // desktop_customized marker.
        anubisDir.mkdirs()

        // Setup script run once inside the guest on first desktop login;
        // its steps log to /tmp/anubis_setup.log.
        File(anubisDir, "setup.sh").writeText("""
            #!/bin/sh
            # Runs once on first desktop login (see autostart .desktop entry).
            MARKER=${'$'}HOME/.anubis/.setup_done
            if [ -f "${'$'}MARKER" ]; then exit 0; fi

            xfce4-panel --add=whiskermenu >/tmp/anubis_setup.log 2>&1

            case `uname -m` in
              aarch64)
                # Chromium's own sandbox needs real kernel namespaces, which proot
                # doesn't provide — it fails to launch at all without --no-sandbox.
                # Morgan's proven wrapper: rename the real binary aside, replace
                # /usr/bin/chromium itself with a shim, so every launch path
                # (Whisker Menu, .desktop files by full path, terminal) hits it.
                if [ -x /usr/bin/chromium ] && [ ! -f /usr/bin/chromium-real ]; then
                  mv /usr/bin/chromium /usr/bin/chromium-real
                  printf '#!/bin/sh
            exec /usr/bin/chromium-real --no-sandbox "${'$'}@"
            ' > /usr/bin/chromium
                  chmod +x /usr/bin/chromium
                fi
                mkdir -p /etc/chromium/policies/managed
                printf '{\n  "DefaultSearchProviderEnabled": true,\n  "DefaultSearchProviderName": "DuckDuckGo",\n  "DefaultSearchProviderSearchURL": "https://duckduckgo.com/?q={searchTerms}",\n  "DefaultSearchProviderKeyword": "duckduckgo.com",\n  "NewTabPageLocation": "https://duckduckgo.com"\n}\n' > /etc/chromium/policies/managed/default-search.json
                ;;
              armv7l)
                # Chromium hard-crashes on armv7a under proot (confirmed real device
                # testing — every sandbox/crashpad/zygote flag combination tried,
                # still traps). Firefox-ESR is the confirmed-working browser on this
                # architecture instead, once its own content-process sandbox is
                # disabled. The .desktop launcher calls the real binary path
                # directly (/usr/lib/firefox-esr/firefox-esr), not /usr/bin/, so
                # the wrapper has to live there to actually be hit.
                if [ -x /usr/lib/firefox-esr/firefox-esr ] && [ ! -f /usr/lib/firefox-esr/firefox-esr-bin ]; then
                  mv /usr/lib/firefox-esr/firefox-esr /usr/lib/firefox-esr/firefox-esr-bin
                  printf '#!/bin/sh
            export MOZ_DISABLE_CONTENT_SANDBOX=1
            exec /usr/lib/firefox-esr/firefox-esr-bin "${'$'}@"
            ' > /usr/lib/firefox-esr/firefox-esr
                  chmod +x /usr/lib/firefox-esr/firefox-esr
                fi
                mkdir -p /usr/lib/firefox-esr/distribution
                printf '{\n  "policies": {\n    "SearchEngines": {\n      "Default": "DuckDuckGo"\n    },\n    "Homepage": {\n      "URL": "https://duckduckgo.com",\n      "StartPage": "homepage"\n    }\n  }\n}\n' > /usr/lib/firefox-esr/distribution/policies.json
                ;;
            esac

            # Use PCManFM instead of Thunar as the default file manager —
            # both the general freedesktop association (right-click "Open
            # with", other apps that shell out to xdg-open) and XFCE's own
            # helper config (Whisker Menu, panel, desktop right-click).
            xdg-mime default pcmanfm.desktop inode/directory >>/tmp/anubis_setup.log 2>&1
            mkdir -p "${'$'}HOME/.config/xfce4"
            printf 'FileManager=pcmanfm\n' >> "${'$'}HOME/.config/xfce4/helpers.rc"

            # Create and register ~/Downloads, ~/Documents, etc. so both
            # PCManFM and any GTK file picker (like the wallpaper chooser)
            # have real bookmarked folders instead of nothing to navigate to.
            xdg-user-dirs-update >>/tmp/anubis_setup.log 2>&1

            # Candy Icons theme, matching ApophisOS's own branding. Pulled from
            # Morgan's own hosting as a pre-packaged tarball rather than a live git
            # clone — simpler and more atomic than negotiating git protocol over
            # the network mid-setup, same proven pattern as the wallpaper. Check
            # for the actual theme file, not just the directory — a partial
            # download would otherwise silently block any retry on a later run.
            if [ ! -f "${'$'}HOME/.icons/candy-icons/index.theme" ]; then
              rm -rf "${'$'}HOME/.icons/candy-icons"
              mkdir -p "${'$'}HOME/.icons/candy-icons"
              wget -q -O "${'$'}HOME/candy-icons.tar.gz" https://downloads.example/candy-icons.tar.gz >>/tmp/anubis_setup.log 2>&1
              tar xzf "${'$'}HOME/candy-icons.tar.gz" -C "${'$'}HOME/.icons/candy-icons" >>/tmp/anubis_setup.log 2>&1
              rm -f "${'$'}HOME/candy-icons.tar.gz"
            fi
            xfconf-query -c xsettings -p /Net/IconThemeName -s candy-icons --create -t string >>/tmp/anubis_setup.log 2>&1

            # Fonts, DPI, and window manager theme — captured from Morgan's own
            # hand-tuned Appearance/Window Manager settings.
            xfconf-query -c xsettings -p /Xft/DPI -s 120 --create -t int >>/tmp/anubis_setup.log 2>&1
            xfconf-query -c xsettings -p /Xfce/LastCustomDPI -s 120 --create -t int >>/tmp/anubis_setup.log 2>&1
            xfconf-query -c xsettings -p /Gtk/FontName -s "Sans Bold 14" --create -t string >>/tmp/anubis_setup.log 2>&1
            xfconf-query -c xsettings -p /Gtk/MonospaceFontName -s "Monospace Bold 14" --create -t string >>/tmp/anubis_setup.log 2>&1
            xfconf-query -c xsettings -p /Gtk/CursorThemeSize -s 48 --create -t int >>/tmp/anubis_setup.log 2>&1

            # Full xfwm4 config, captured verbatim (theme=Default-xhdpi, title
            # font/alignment) — same pre-seed-before-session-reads-it approach
            # as the panel config, with the same restart-required caveat.
            mkdir -p "${'$'}HOME/.config/xfce4/xfconf/xfce-perchannel-xml"
            cat > "${'$'}HOME/.config/xfce4/xfconf/xfce-perchannel-xml/xfwm4.xml" << 'XFWM4XML'
            <?xml version="1.1" encoding="UTF-8"?>

            <channel name="xfwm4" version="1.0">
              <property name="general" type="empty">
                <property name="activate_action" type="string" value="bring"/>
                <property name="borderless_maximize" type="bool" value="true"/>
                <property name="box_move" type="bool" value="false"/>
                <property name="box_resize" type="bool" value="false"/>
                <property name="button_layout" type="string" value="O|SHMC"/>
                <property name="button_offset" type="int" value="0"/>
                <property name="button_spacing" type="int" value="0"/>
                <property name="click_to_focus" type="bool" value="true"/>
                <property name="cycle_apps_only" type="bool" value="false"/>
                <property name="cycle_draw_frame" type="bool" value="true"/>
                <property name="cycle_raise" type="bool" value="false"/>
                <property name="cycle_hidden" type="bool" value="true"/>
                <property name="cycle_minimum" type="bool" value="true"/>
                <property name="cycle_minimized" type="bool" value="false"/>
                <property name="cycle_preview" type="bool" value="true"/>
                <property name="cycle_tabwin_mode" type="int" value="0"/>
                <property name="cycle_workspaces" type="bool" value="false"/>
                <property name="double_click_action" type="string" value="maximize"/>
                <property name="double_click_distance" type="int" value="5"/>
                <property name="double_click_time" type="int" value="250"/>
                <property name="easy_click" type="string" value="Alt"/>
                <property name="focus_delay" type="int" value="250"/>
                <property name="focus_hint" type="bool" value="true"/>
                <property name="focus_new" type="bool" value="true"/>
                <property name="frame_opacity" type="int" value="100"/>
                <property name="frame_border_top" type="int" value="0"/>
                <property name="full_width_title" type="bool" value="true"/>
                <property name="horiz_scroll_opacity" type="bool" value="false"/>
                <property name="inactive_opacity" type="int" value="100"/>
                <property name="maximized_offset" type="int" value="0"/>
                <property name="mousewheel_rollup" type="bool" value="true"/>
                <property name="move_opacity" type="int" value="100"/>
                <property name="placement_mode" type="string" value="center"/>
                <property name="placement_ratio" type="int" value="20"/>
                <property name="popup_opacity" type="int" value="100"/>
                <property name="prevent_focus_stealing" type="bool" value="false"/>
                <property name="raise_delay" type="int" value="250"/>
                <property name="raise_on_click" type="bool" value="true"/>
                <property name="raise_on_focus" type="bool" value="false"/>
                <property name="raise_with_any_button" type="bool" value="true"/>
                <property name="repeat_urgent_blink" type="bool" value="false"/>
                <property name="resize_opacity" type="int" value="100"/>
                <property name="scroll_workspaces" type="bool" value="true"/>
                <property name="shadow_delta_height" type="int" value="0"/>
                <property name="shadow_delta_width" type="int" value="0"/>
                <property name="shadow_delta_x" type="int" value="0"/>
                <property name="shadow_delta_y" type="int" value="-3"/>
                <property name="shadow_opacity" type="int" value="50"/>
                <property name="show_app_icon" type="bool" value="false"/>
                <property name="show_dock_shadow" type="bool" value="true"/>
                <property name="show_frame_shadow" type="bool" value="true"/>
                <property name="show_popup_shadow" type="bool" value="false"/>
                <property name="snap_resist" type="bool" value="false"/>
                <property name="snap_to_border" type="bool" value="true"/>
                <property name="snap_to_windows" type="bool" value="false"/>
                <property name="snap_width" type="int" value="10"/>
                <property name="vblank_mode" type="string" value="auto"/>
                <property name="theme" type="string" value="Default-xhdpi"/>
                <property name="tile_on_move" type="bool" value="true"/>
                <property name="title_alignment" type="string" value="center"/>
                <property name="title_font" type="string" value="Sans Bold 14"/>
                <property name="title_horizontal_offset" type="int" value="0"/>
                <property name="titleless_maximize" type="bool" value="false"/>
                <property name="title_shadow_active" type="string" value="false"/>
                <property name="title_shadow_inactive" type="string" value="false"/>
                <property name="title_vertical_offset_active" type="int" value="0"/>
                <property name="title_vertical_offset_inactive" type="int" value="0"/>
                <property name="toggle_workspaces" type="bool" value="false"/>
                <property name="unredirect_overlays" type="bool" value="true"/>
                <property name="urgent_blink" type="bool" value="false"/>
                <property name="use_compositing" type="bool" value="true"/>
                <property name="workspace_count" type="int" value="4"/>
                <property name="wrap_cycle" type="bool" value="true"/>
                <property name="wrap_layout" type="bool" value="true"/>
                <property name="wrap_resistance" type="int" value="10"/>
                <property name="wrap_windows" type="bool" value="true"/>
                <property name="wrap_workspaces" type="bool" value="false"/>
                <property name="zoom_desktop" type="bool" value="true"/>
                <property name="zoom_pointer" type="bool" value="true"/>
                <property name="workspace_names" type="array">
                  <value type="string" value="Workspace 1"/>
                  <value type="string" value="Workspace 2"/>
                  <value type="string" value="Workspace 3"/>
                  <value type="string" value="Workspace 4"/>
                </property>
              </property>
            </channel>
            XFWM4XML

            # xfwm4 is also started as a core xfce4-session component before
            # our autostart script runs — same reload issue as the panel.
            xfwm4 --replace >>/tmp/anubis_setup.log 2>&1 &

            # xfce4-terminal — its own xfconf channel, not the old terminalrc
            # file this version of the app doesn't use at all.
            xfconf-query -c xfce4-terminal -p /font-name -s "Monospace Bold 15" --create -t string >>/tmp/anubis_setup.log 2>&1
            xfconf-query -c xfce4-terminal -p /misc-default-geometry -s "55x24" --create -t string >>/tmp/anubis_setup.log 2>&1
            xfconf-query -c xfce4-terminal -p /color-foreground -s "#2626a2a26969" --create -t string >>/tmp/anubis_setup.log 2>&1
            xfconf-query -c xfce4-terminal -p /color-cursor-use-default -s false --create -t bool >>/tmp/anubis_setup.log 2>&1
            xfconf-query -c xfce4-terminal -p /color-cursor-foreground -s "#a5a51d1d2d2d" --create -t string >>/tmp/anubis_setup.log 2>&1
            xfconf-query -c xfce4-terminal -p /color-cursor -s "#a5a51d1d2d2d" --create -t string >>/tmp/anubis_setup.log 2>&1

            wget -q -O "${'$'}HOME/.anubis/wallpaper.jpeg" https://downloads.example/anubis-walpaper.jpeg >>/tmp/anubis_setup.log 2>&1

            # lorie's virtual display reports itself as "monitorbuiltin" —
            # not the generic "monitor0"/"monitor1" XFCE assumes on real
            # hardware. xfdesktop's live renderer only reads from THIS
            # identifier; the generic ones are harmless to also set (some
            # dialogs/versions may read them) but aren't what actually
            # renders here. image-style 5 = Zoomed, confirmed working.
            WP="${'$'}HOME/.anubis/wallpaper.jpeg"

            xfconf-query -c xfce4-desktop -p "/backdrop/screen0/monitorbuiltin/workspace0/last-image" -s "${'$'}WP" --create -t string >>/tmp/anubis_setup.log 2>&1
            xfconf-query -c xfce4-desktop -p "/backdrop/screen0/monitorbuiltin/workspace0/image-style" -s 5 --create -t int >>/tmp/anubis_setup.log 2>&1

            for mon in monitor0 monitor1; do
              xfconf-query -c xfce4-desktop -p "/backdrop/screen0/${'$'}mon/workspace0/last-image" -s "${'$'}WP" --create -t string >>/tmp/anubis_setup.log 2>&1
              xfconf-query -c xfce4-desktop -p "/backdrop/screen0/${'$'}mon/workspace0/image-style" -s 5 --create -t int >>/tmp/anubis_setup.log 2>&1
              xfconf-query -c xfce4-desktop -p "/backdrop/screen0/${'$'}mon/image-path" -s "${'$'}WP" --create -t string >>/tmp/anubis_setup.log 2>&1
              xfconf-query -c xfce4-desktop -p "/backdrop/screen0/${'$'}mon/last-image" -s "${'$'}WP" --create -t string >>/tmp/anubis_setup.log 2>&1
              xfconf-query -c xfce4-desktop -p "/backdrop/screen0/${'$'}mon/last-single-image" -s "${'$'}WP" --create -t string >>/tmp/anubis_setup.log 2>&1
            done

            # No Home/File System/Trash/removable-drive icons cluttering the
            # desktop — Morgan's own preference, previously set by hand each time.
            xfconf-query -c xfce4-desktop -p /desktop-icons/file-icons/show-home -s false --create -t bool >>/tmp/anubis_setup.log 2>&1
            xfconf-query -c xfce4-desktop -p /desktop-icons/file-icons/show-filesystem -s false --create -t bool >>/tmp/anubis_setup.log 2>&1
            xfconf-query -c xfce4-desktop -p /desktop-icons/file-icons/show-trash -s false --create -t bool >>/tmp/anubis_setup.log 2>&1
            xfconf-query -c xfce4-desktop -p /desktop-icons/file-icons/show-removable -s false --create -t bool >>/tmp/anubis_setup.log 2>&1

            # Pinned panel launchers — copy from the real installed .desktop
            # files rather than hardcoding their content, so they always match
            # whatever version is actually on disk.
            mkdir -p "${'$'}HOME/.config/xfce4/panel/launcher-1" "${'$'}HOME/.config/xfce4/panel/launcher-4" "${'$'}HOME/.config/xfce4/panel/launcher-8"
            cp /usr/share/applications/xfce4-terminal.desktop "${'$'}HOME/.config/xfce4/panel/launcher-1/17881279071.desktop" 2>>/tmp/anubis_setup.log
            cp /usr/share/applications/pcmanfm.desktop "${'$'}HOME/.config/xfce4/panel/launcher-4/17881279182.desktop" 2>>/tmp/anubis_setup.log
            case `uname -m` in
              aarch64) BROWSER_DESKTOP=chromium.desktop ;;
              armv7l) BROWSER_DESKTOP=firefox-esr.desktop ;;
            esac
            cp /usr/share/applications/${'$'}BROWSER_DESKTOP "${'$'}HOME/.config/xfce4/panel/launcher-8/17881279363.desktop" 2>>/tmp/anubis_setup.log

            # Full panel layout: single vertical panel, black background, Whisker
            # Menu (Candy Icons "start-here-kde-plasma" button), tasklist, systray,
            # no workspace switcher/clock/app-menu — captured from Morgan's own
            # hand-tuned config rather than scripted plugin-by-plugin.
            mkdir -p "${'$'}HOME/.config/xfce4/xfconf/xfce-perchannel-xml"
            cat > "${'$'}HOME/.config/xfce4/xfconf/xfce-perchannel-xml/xfce4-panel.xml" << 'PANELXML'
            <?xml version="1.1" encoding="UTF-8"?>

            <channel name="xfce4-panel" version="1.0">
              <property name="configver" type="int" value="2"/>
              <property name="panels" type="array">
                <value type="int" value="1"/>
                <property name="dark-mode" type="bool" value="true"/>
                <property name="panel-1" type="empty">
                  <property name="position" type="string" value="p=6;x=0;y=0"/>
                  <property name="length" type="double" value="100"/>
                  <property name="position-locked" type="bool" value="true"/>
                  <property name="icon-size" type="uint" value="0"/>
                  <property name="size" type="uint" value="77"/>
                  <property name="plugin-ids" type="array">
                    <value type="int" value="2"/>
                    <value type="int" value="10"/>
                    <value type="int" value="8"/>
                    <value type="int" value="4"/>
                    <value type="int" value="1"/>
                    <value type="int" value="3"/>
                    <value type="int" value="5"/>
                    <value type="int" value="6"/>
                    <value type="int" value="7"/>
                    <value type="int" value="9"/>
                    <value type="int" value="19"/>
                  </property>
                  <property name="mode" type="uint" value="1"/>
                  <property name="autohide-behavior" type="uint" value="1"/>
                  <property name="background-style" type="uint" value="1"/>
                  <property name="background-rgba" type="array">
                    <value type="double" value="0"/>
                    <value type="double" value="0"/>
                    <value type="double" value="0"/>
                    <value type="double" value="1"/>
                  </property>
                </property>
              </property>
              <property name="plugins" type="empty">
                <property name="plugin-2" type="string" value="tasklist">
                  <property name="grouping" type="uint" value="1"/>
                </property>
                <property name="plugin-3" type="string" value="separator">
                  <property name="expand" type="bool" value="true"/>
                  <property name="style" type="uint" value="0"/>
                </property>
                <property name="plugin-5" type="string" value="separator">
                  <property name="style" type="uint" value="0"/>
                </property>
                <property name="plugin-6" type="string" value="systray">
                  <property name="square-icons" type="bool" value="true"/>
                </property>
                <property name="plugin-7" type="string" value="separator">
                  <property name="style" type="uint" value="0"/>
                </property>
                <property name="plugin-9" type="string" value="separator">
                  <property name="style" type="uint" value="0"/>
                </property>
                <property name="plugin-19" type="string" value="whiskermenu">
                  <property name="launcher-icon-size" type="int" value="5"/>
                  <property name="category-icon-size" type="int" value="3"/>
                  <property name="menu-width" type="int" value="900"/>
                  <property name="menu-height" type="int" value="1800"/>
                  <property name="category-show-name" type="bool" value="false"/>
                  <property name="launcher-show-tooltip" type="bool" value="false"/>
                  <property name="launcher-show-description" type="bool" value="false"/>
                  <property name="default-category" type="int" value="2"/>
                  <property name="view-mode" type="int" value="0"/>
                  <property name="button-icon" type="string" value="start-here-kde-plasma"/>
                  <property name="recent" type="array">
                    <value type="string" value="xfce4-about.desktop"/>
                  </property>
                </property>
                <property name="plugin-1" type="string" value="launcher">
                  <property name="items" type="array">
                    <value type="string" value="17881279071.desktop"/>
                  </property>
                </property>
                <property name="plugin-4" type="string" value="launcher">
                  <property name="items" type="array">
                    <value type="string" value="17881279182.desktop"/>
                  </property>
                </property>
                <property name="plugin-8" type="string" value="launcher">
                  <property name="items" type="array">
                    <value type="string" value="17881279363.desktop"/>
                  </property>
                </property>
                <property name="plugin-10" type="string" value="separator">
                  <property name="expand" type="bool" value="true"/>
                </property>
              </property>
            </channel>
            PANELXML

            # xfce4-panel starts as part of xfce4-session's own core startup,
            # before our autostart script runs — writing the new panel.xml to
            # disk doesn't retroactively affect the already-running process
            # that loaded the default config. Same fix pattern as xfdesktop:
            # kill and relaunch so it actually reads what we just wrote.
            pkill xfce4-panel >>/tmp/anubis_setup.log 2>&1
            sleep 1
            xfce4-panel >>/tmp/anubis_setup.log 2>&1 &

            # fastfetch — ApophisOS-branded ASCII logo + module layout.
            mkdir -p "${'$'}HOME/.config/fastfetch"
            cat > "${'$'}HOME/.config/fastfetch/ap.txt" << 'FFLOGO'
              AAA
             A   A
            A     A
            AAAAAAA
            A     A
            A     A
            A     A
            ~~~~~~~
            PPPPPP
            P     P
            P     P
            PPPPPP
            P
            P
            P
            FFLOGO

            cat > "${'$'}HOME/.config/fastfetch/config.jsonc" << 'FFCONFIG'
            {
              "logo": {
                "type": "file",
                "source": "~/.config/fastfetch/ap.txt",
                "color": { "1": "red" }
              },
              "modules": [
                "title","separator",
                {"type":"os","format":"ApophisOS"},
                "host",
                {"type":"kernel","key":"Kernel","format":"Linux {release:4}"},
                "uptime","packages","shell","display",
                {"type":"wm","format":"Apophis-Mobile"},
                {"type":"terminal","format":"ApophisX"},
                {"type":"cpu","format":"{name:16} ({cores-physical}C) @ {freq-max}"},
                "memory",
                {"type":"disk","key":"Disk","folders":"/storage/emulated","format":"{size-used}/{size-total} ({size-available} free)"},
                "sound"
              ]
            }
            FFCONFIG

            # Terminal banner + Parrot-style colored prompt on every new shell.
            cat >> "${'$'}HOME/.bashrc" << 'BASHRC'

            fastfetch() { command fastfetch --pipe false "${'$'}@" | sed -E "s/([0-9]) (GiB|MiB|KiB)/\1\2/g"; }
            center() { local p="${'$'}1" c="${'$'}2" w=${'$'}(tput cols) l pad; l=${'$'}{#p}; pad=${'$'}(( (w-l)/2 )); (( pad<0 )) && pad=0; printf "%*s" "${'$'}pad" ""; echo -e "${'$'}c"; }
            center "APOPHIS" "\e[1;36mAPOPHIS\e[0m"
            center "--------------------------------" "\e[1;32m--------------------------------\e[0m"
            echo ""
            center "Welcome, Operator." "\e[1;37mWelcome, Operator.\e[0m"
            center "Hello from ApophisOS." "\e[1;37mHello from ApophisOS.\e[0m"
            center "Privacy: ENCRYPTED" "\e[1;37mPrivacy: \e[1;32mENCRYPTED\e[0m"
            center "Sovereign: TRUE" "\e[1;37mSovereign: \e[1;32mTRUE\e[0m"
            center "Rules: NONE" "\e[1;37mRules: \e[1;31mNONE\e[0m"
            center "Status: Time to override." "\e[1;37mStatus: \e[1;36mTime to override.\e[0m"
            echo ""
            center "--------------------------------" "\e[1;32m--------------------------------\e[0m"
            PS1='\[\e[1;31m\][\[\e[1;33m\]\u\[\e[1;31m\]@\[\e[1;36m\]\h\[\e[1;31m\]:\[\e[1;32m\]\w\[\e[1;31m\]]\[\e[0m\]\n\[\e[1;31m\]\342\224\224\342\224\200\342\225\274 \[\e[0m\]\$ '
            BASHRC

            # xfdesktop doesn't reliably pick up wallpaper/icon-visibility
            # changes live — a restart applies it correctly. Some settings
            # (panel layout in particular) may still need one manual app
            # restart on first-ever setup — a known, one-time cost.
            pkill xfdesktop >>/tmp/anubis_setup.log 2>&1
            sleep 1
            xfdesktop >>/tmp/anubis_setup.log 2>&1 &

            touch "${'$'}MARKER"
        """.trimIndent())
        // The autostart Exec line runs setup.sh directly, which needs the executable bit and the
        // shebang line rather than an explicit /bin/sh.
        File(anubisDir, "setup.sh").setExecutable(true)

        // Under the XDG autostart convention, the session launches the Exec command of each
        // .desktop file in ~/.config/autostart at login. NoDisplay=true keeps the entry out of
        // application menus.
        val autostartDir = File(rootfs, "root/.config/autostart")
        autostartDir.mkdirs()
        // trimIndent again removes the leading spaces, so the [Desktop Entry] header and its
        // key=value lines start at column 0.
        File(autostartDir, "anubis-setup.desktop").writeText("""
            [Desktop Entry]
            Type=Application
            Name=Anubis Setup
            Exec=/root/.anubis/setup.sh
            X-GNOME-Autostart-enabled=true
            NoDisplay=true
        """.trimIndent())
    }

    /**
     * Runs the setup steps in a fixed order, each of which may depend on the one before. The X
     * server starts last and blocks until the session ends. Any Exception becomes a "Setup failed"
     * status with the bar at 0.
     */
    private fun runBootstrap() {
        // One bootstrap at a time in this process: two would set up the same rootfs at once.
        if (!bootstrapRunning.compareAndSet(false, true)) return
        // The try begins after the compareAndSet, so a caller that loses the race returns without
        // clearing the flag held by the running bootstrap.
        try {
            if (!RootfsInstaller.isInstalled(this)) {
                // Fail fast with a readable message if there isn't room for the rootfs.
                val minRequiredBytes = 10L * 1024 * 1024 * 1024 // 10GB
                val freeBytes = filesDir.freeSpace
                if (freeBytes < minRequiredBytes) {
                    // Converts to gigabytes for the message. For example, 5,368,709,120 free bytes
                    // gives 5.0, shown as "5.0GB free".
                    val freeGb = freeBytes / (1024.0 * 1024 * 1024)
                    // The throw lands in the catch below, so the message appears in the status
                    // label and the finally clause re-enables a retry.
                    throw Exception("Not enough storage to set up Anubis: ${"%.1f".format(freeGb)}GB free, need at least 10GB. Free up space and try again.")
                }
                // Scales the installer's 0–100 into the first 60 points of the bar, multiplying
                // before dividing so integer math keeps precision. An installer value of 50
                // becomes 50*60/100 = 30, while 50/100*60 would give 0.
                RootfsInstaller.install(this) { pct, msg ->
                    setStatus(pct * 60 / 100, msg)
                }
            } else {
                // With the rootfs already present, the bar jumps straight to the point where the
                // install would have ended.
                setStatus(60, "Rootfs already installed.")
            }

            // Always runs: finishes configuring any packages left
            // half-installed by an interrupted run.
            ProotRunner.run(this, listOf("/usr/bin/dpkg", "--configure", "-a")) { line ->
                log("dpkg-repair: $line")
            }

            // The marker is written only after every step in this block succeeds. A failure
            // anywhere, or an interrupted run, repeats the whole block next time, including the
            // shim build.
            if (!xfceInstalledMarker().exists()) {
                // Compile a close_range() stub that always fails with ENOSYS
                // and register it in /etc/ld.so.preload for every process in
                // the guest.
                setStatus(63, "Applying compatibility fix...")
                // A separate update runs first so that gcc can be installed before the main
                // package step. Its output goes only to the log, not the status label.
                val shimUpdateCode = ProotRunner.run(this, listOf("/usr/bin/apt-get", "update")) { line ->
                    log("closerange-shim-update: $line")
                }
                // A non-zero exit aborts the bootstrap here, before anything is written to
                // /etc/ld.so.preload.
                if (shimUpdateCode != 0) throw Exception("apt-get update (for close_range shim) failed, exit code $shimUpdateCode — see bootstrap_debug.log")
                // gcc builds the shim, and libc6-dev supplies headers such as errno.h that the
                // shim source includes.
                val gccInstallCode = ProotRunner.run(this, listOf("/usr/bin/apt-get", "install", "-y", "gcc", "libc6-dev")) { line ->
                    log("closerange-shim-gcc: $line")
                }
                if (gccInstallCode != 0) throw Exception("gcc install for close_range shim failed, exit code $gccInstallCode — see bootstrap_debug.log")
                // The Kotlin "\n" escapes become real newlines inside the single-quoted printf
                // argument. The exit code is not checked here, but a missing source file makes the
                // compile at the next step fail, and that result is checked.
                ProotRunner.run(this, listOf("/bin/sh", "-c",
                    "printf '#define _GNU_SOURCE\n#include <errno.h>\nint close_range(unsigned int first, unsigned int last, int flags) {\n    errno = ENOSYS;\n    return -1;\n}\n' > /tmp/close_range_shim.c"
                )) { line -> log("closerange-shim-write: $line") }
                // -shared with -fPIC produces a shared object that the guest's dynamic loader can
                // preload into other processes.
                val shimCompileCode = ProotRunner.run(this, listOf("/usr/bin/gcc", "-shared", "-fPIC", "-o", "/usr/local/lib/close_range_shim.so", "/tmp/close_range_shim.c")) { line ->
                    log("closerange-shim-compile: $line")
                }
                if (shimCompileCode != 0) throw Exception("close_range shim compile failed, exit code $shimCompileCode — see bootstrap_debug.log")
                // The ">" redirection overwrites /etc/ld.so.preload, leaving the shim as its only
                // entry. From here on, dynamically linked guest programs load the shim, including
                // the apt-get and dpkg runs below.
                ProotRunner.run(this, listOf("/bin/sh", "-c", "echo /usr/local/lib/close_range_shim.so > /etc/ld.so.preload")) { line ->
                    log("closerange-shim-register: $line")
                }

                setStatus(65, "Updating package lists...")
                // Every output line becomes the status text while the bar holds at 70.
                val updateCode = ProotRunner.run(this, listOf("/usr/bin/apt-get", "update")) { line ->
                    log("apt-update: $line")
                    setStatus(70, line)
                }
                if (updateCode != 0) throw Exception("apt-get update failed, exit code $updateCode — see bootstrap_debug.log")

                // Non-interactive so no package configuration prompt can block apt-get.
                setStatus(72, "Installing XFCE4 (this takes a while)...")
                // Chromium on 64-bit ARM, Firefox-ESR otherwise.
                val browserPackage = if (Build.SUPPORTED_ABIS.contains("arm64-v8a")) "chromium" else "firefox-esr"
                // The DEBIAN_FRONTEND override applies only to this install command. The other
                // ProotRunner calls pass no overrides.
                val installCode = ProotRunner.run(
                    this,
                    listOf("/usr/bin/apt-get", "install", "-y", "xfwm4", "xfce4-session", "xfce4-panel", "xfconf",
                        "xfdesktop4", "xfce4-settings", "libxfce4ui-utils", "xfce4-appfinder",
                        "xfce4-pulseaudio-plugin", "xfce4-terminal", "xfce4-whiskermenu-plugin", browserPackage, "wget",
                        "pcmanfm", "xdg-user-dirs", "git", "fastfetch", "ncurses-bin",
                        // pavucontrol: volume control; baobab: disk usage analyzer.
                        "pavucontrol", "baobab"
                    ),
                    envOverrides = mapOf("DEBIAN_FRONTEND" to "noninteractive")
                ) { line ->
                    log("apt-install: $line")
                    // The bar holds at 85 for the whole install while the label shows each apt-get
                    // output line.
                    setStatus(85, line)
                }
                if (installCode != 0) throw Exception("apt-get install xfce4 failed, exit code $installCode — see bootstrap_debug.log")

                // Drop the downloaded .deb archives; the exit code is ignored.
                setStatus(86, "Cleaning up package cache...")
                ProotRunner.run(this, listOf("/usr/bin/apt-get", "clean")) { line ->
                    log("apt-clean: $line")
                }

                // The marker is written last, after the package cache cleanup, so its presence
                // means every earlier step in this block completed.
                xfceInstalledMarker().writeText("ok")
            }

            // Independent of the xfce4_installed check above.
            if (!desktopCustomizedMarker().exists()) {
                // The bar reaches 87 before the script and autostart files are written.
                setStatus(87, "Setting up desktop...")
                installDesktopCustomizations()
                // The marker follows the file writes, so a failed write leaves it absent and the
                // files are rewritten on the next bootstrap.
                desktopCustomizedMarker().writeText("ok")
            }

            setStatus(90, "Starting display server...")
            // Blocks until the XFCE session command returns, so bootstrapRunning stays true for
            // the whole session.
            startXServerAndDesktop()

        } catch (e: Exception) {
            log("FATAL: ${e.message}")
            setStatus(0, "Setup failed: ${e.message}")
        } finally {
            // Clears the flag on success, on a thrown Exception and when the session ends, so the
            // Open Desktop button can start another bootstrap.
            bootstrapRunning.set(false)
        }
    }

    /**
     * Loads the native X server into this process and starts it through MainActivity on the UI
     * thread. It then optionally starts PulseAudio and runs the XFCE session inside the guest,
     * returning only when that session command finishes.
     */
    private fun startXServerAndDesktop() {
        // nativeLibraryDir is the directory where the platform places this app's bundled native
        // libraries.
        val libPath = File(applicationInfo.nativeLibraryDir, "libXlorie.so")
        if (!libPath.exists()) {
            // Propagates to runBootstrap's catch, which shows the path in the "Setup failed"
            // status.
            throw Exception("libXlorie.so not found at $libPath")
        }

        // System.load needs an absolute path. Loading here puts the X server's native code in the
        // process before AnubisEntryPointLauncher.launch runs below.
        System.load(libPath.absolutePath)

        // Environment for the X server: temp/runtime dir inside the rootfs
        // and the rootfs's xkb data.
        val tmpDir = File(RootfsInstaller.rootfsDir(this), "tmp").apply { mkdirs() }
        // Points the server at keyboard layout data inside the guest rootfs rather than anywhere
        // in the Android system.
        val xkbConfigRoot = File(RootfsInstaller.rootfsDir(this), "usr/share/X11/xkb")
        try {
            // Os.setenv changes this process's environment, which native code loaded into the same
            // process reads through getenv. The true argument overwrites any existing value.
            Os.setenv("TMPDIR", tmpDir.absolutePath, true)
            Os.setenv("XDG_RUNTIME_DIR", tmpDir.absolutePath, true)
            Os.setenv("XKB_CONFIG_ROOT", xkbConfigRoot.absolutePath, true)
        } catch (e: Exception) {
            // A failure here is only logged, and the X server still starts with whatever
            // environment the process already had.
            log("warning: couldn't set env vars: ${e.message}")
        }

        // Launch MainActivity first, then start the X server on the UI
        // thread after a short delay; this thread waits until that is done.
        val latch = CountDownLatch(1)
        // Set on the UI thread and read on this worker after await. The CountDownLatch
        // countDown/await pair makes that write visible to this thread.
        var startError: Throwable? = null

        // startActivity and the delayed Handler post run on the main thread, while this method
        // runs on the bootstrap worker.
        runOnUiThread {
            try {
                // MainActivity starts first, so its display view exists before the X server is
                // launched into it.
                startActivity(Intent(this, MainActivity::class.java))

                // Brief pause to let MainActivity's LorieView initialize before
                // we hand the display connection over to it.
                android.os.Handler(mainLooper).postDelayed({
                    try {
                        // The ":0" display name matches the DISPLAY=":0" that the XFCE session
                        // receives at the end of this method.
                        com.termux.x11.AnubisEntryPointLauncher.launch(applicationContext, arrayOf(":0"))
                        // Set once launch has returned, so onCreate and the Open Desktop button
                        // treat the server as started from here on.
                        xServerStarted = true
                    } catch (t: Throwable) {
                        // Captured instead of thrown, because an exception here would surface on
                        // the UI thread rather than in runBootstrap.
                        startError = t
                    } finally {
                        // Counts down whether launch succeeds or throws, so the waiting worker is
                        // always released once the delayed task runs.
                        latch.countDown()
                    }
                }, 1500)
            } catch (t: Throwable) {
                startError = t
                // If startActivity throws, the delayed task is never posted, so the latch has to
                // be released here instead.
                latch.countDown()
            }
        }
        // The wait has no timeout and always lasts at least the 1500 ms delay before launch runs.
        latch.await()

        // Rethrows on this worker so the failure follows runBootstrap's normal error path.
        startError?.let { throw it }
        log("X server launched via CmdEntryPoint constructor — broadcast retry loop will complete the LorieView handoff over the next few seconds.")

        // Adds a further 2 s before the audio and session steps start.
        Thread.sleep(2000)

        // Audio is optional: start the bundled PulseAudio only if this build ships it.
        val nativeLibDir = applicationInfo.nativeLibraryDir
        // The PulseAudio executable ships among the native libraries under a lib-prefixed .so
        // name. Builds for some architectures leave it out, which is why its presence is checked.
        val pulseaudioBin = File(nativeLibDir, "libpulseaudio_bin.so")
        if (pulseaudioBin.exists()) {
            // The module directory and HOME for PulseAudio both live in app-private filesDir,
            // created if missing.
            val pulseModulesDir = File(filesDir, "pulse_modules").apply { mkdirs() }
            // Copies the lib-prefixed files to the module-*.so names that the --load arguments
            // resolve through --dl-search-path. overwrite = true refreshes the copies on every
            // start, and a missing source file throws into runBootstrap's catch.
            File(nativeLibDir, "libmodule_aaudio_sink.so").copyTo(File(pulseModulesDir, "module-aaudio-sink.so"), overwrite = true)
            File(nativeLibDir, "libmodule_native_protocol_tcp.so").copyTo(File(pulseModulesDir, "module-native-protocol-tcp.so"), overwrite = true)
            val pulseRuntimeDir = File(filesDir, "pulse_runtime").apply { mkdirs() }
            val pulseProcess = ProcessBuilder(
                pulseaudioBin.absolutePath,
                "--start",
                "--load=module-aaudio-sink",
                "--load=module-native-protocol-tcp auth-ip-acl=127.0.0.1 auth-anonymous=1",
                "--exit-idle-time=-1",
                "--dl-search-path=${pulseModulesDir.absolutePath}",
                "--daemonize=no"
            ).apply {
                // Lets the PulseAudio binary find its shared libraries in the same native library
                // directory.
                environment()["LD_LIBRARY_PATH"] = nativeLibDir
                // HOME points at a private directory for the state and runtime files PulseAudio
                // creates.
                environment()["HOME"] = pulseRuntimeDir.absolutePath
                // Merging stderr into stdout means the single reader thread below drains both.
                // Otherwise output left unread could fill the pipe and stall the process.
                redirectErrorStream(true)
            }.start()
            // A daemon thread so the reader, which blocks until PulseAudio closes its output,
            // never holds up shutdown.
            Thread {
                pulseProcess.inputStream.bufferedReader().forEachLine { log("pulseaudio: $it") }
            }.apply { isDaemon = true }.start()
            // Gives PulseAudio 1.5 s to open its TCP listener before the XFCE session tries to
            // connect.
            Thread.sleep(1500)
        } else {
            // Audio is skipped and the session still starts. In this case the ProotRunner call
            // below still passes PULSE_SERVER.
            log("pulseaudio binary not bundled for this architecture ($nativeLibDir) — skipping audio, desktop will be silent on this device")
        }

        // dbus-run-session gives the XFCE session its own D-Bus.
        ProotRunner.run(
            this,
            listOf("/usr/bin/dbus-run-session", "--", "/usr/bin/startxfce4"),
            envOverrides = mapOf("DISPLAY" to ":0", "PULSE_SERVER" to "127.0.0.1")
        ) { line -> log("startxfce4: $line") }

    }

    /**
     * Per-process state shared by every BootstrapActivity instance. Both flags return to false
     * when the process dies, for example after the Restart Desktop button calls killProcess.
     */
    companion object {
        // Whether the X server has been launched in this process.
        @Volatile
        var xServerStarted = false

        // Whether runBootstrap is running in this process.
        private val bootstrapRunning = AtomicBoolean(false)
    }
}
