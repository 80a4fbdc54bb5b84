// Library roles of FontUtils (an R8-merged class) left out of the build: their types are library
// internals that are not reachable here (kotlinx internal symbols, androidx.profileinstaller,
// androidx.window, package-private media3/Guava classes) and nothing in the program calls them.
// Kept verbatim from FontUtils.kt; see the README.
abstract class FontUtilsLibraryRoles {
    companion object {
        @JvmField
        val skippedFetch = Marker()

        /**
         * The five Symbol fields that follow are built the same way and differ only in the name
         * string they carry; _current holds the one named SEALED.
         */
        @JvmField
        val completingAlready = Symbol("COMPLETING_ALREADY", 5)

        @JvmField
        val completingWaitingChildren = Symbol("COMPLETING_WAITING_CHILDREN", 5)

        @JvmField
        val completingRetry = Symbol("COMPLETING_RETRY", 5)

        @JvmField
        val tooLateToCancel = Symbol("TOO_LATE_TO_CANCEL", 5)

        @JvmField
        val _current = Symbol("SEALED", 5)

        /**
         * originalValue and deferredValue are separate MimeDetector instances that differ only in
         * the flag passed to the constructor: false here and true below.
         */
        @JvmField
        val originalValue: MimeDetector = MimeDetector(false)

        @JvmField
        val deferredValue: MimeDetector = MimeDetector(true)

        @JvmField
        val size = SizeHolder(5)

        /**
         * Returns the inner value of a TextNode when it is non-null. Any other input, including
         * null or a TextNode whose inner is null, is returned unchanged.
         */
        @JvmStatic
        fun unwrapValue(value: Any?): Any? {
            val wrapper = value as? TextNode
            if (wrapper != null) {
                val inner = wrapper.inner
                if (inner != null) {
                    return inner
                }
            }
            return value
        }

        /**
         * Runs in stages that can each stop early: compare the stored marker with lastUpdateTime,
         * prepare the target file, read the baseline profile and, on some API levels, its metadata
         * from assets, transcode it, copy it, then call writeProfileMarker. The early returns
         * before the assets are read all call ProfileStatus.record(context, false). The callback
         * and writer.result receive numbered codes, some with the exception attached.
         */
        @JvmStatic
        fun installProfile(
            context: Context,
            executor: Executor,
            callback: Listener,
            skipFileOperations: Boolean,
        ) {
            val applicationContext = context.applicationContext
            val packageName = applicationContext.packageName
            val applicationInfo = applicationContext.applicationInfo
            val h2assets = applicationContext.assets
            // Only the file name of sourceDir is kept, so a sourceDir ending in /base.apk gives
            // base.apk.
            val apkName = File(applicationInfo.sourceDir).name
            val packageManager = context.packageManager
            val h2info: PackageInfo
            // Later steps compare and pass on lastUpdateTime. A package that cannot be found
            // therefore reports event 7 with the exception and ends before any file is touched.
            try {
                h2info = packageManager.getPackageInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                callback.onEvent(7, e)
                ProfileStatus.record(context, false)
                return
            }
            val dataDir = context.filesDir
            // When skipFileOperations is true, the marker file is never read and installation
            // always proceeds.
            if (!skipFileOperations) {
                val file = File(dataDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat")
                var alreadyWritten = false
                if (file.exists()) {
                    // A marker that cannot be read, including one shorter than the eight bytes
                    // readLong needs, counts as absent. Installation then continues instead of
                    // failing.
                    val readLong: Long? = try {
                        DataInputStream(FileInputStream(file)).use { dataInputStream -> dataInputStream.readLong() }
                    } catch (e: IOException) {
                        null
                    }
                    if (readLong != null) {
                        // Installation is skipped only when the stored long equals the current
                        // lastUpdateTime. A match also sends event 2. After an app update the
                        // times differ, and the profile is written again.
                        alreadyWritten = readLong == h2info.lastUpdateTime
                        if (alreadyWritten) {
                            callback.onEvent(2, null)
                        }
                    }
                }
                if (alreadyWritten) {
                    Log.d(
                        "ProfileInstaller",
                        "Skipping profile installation for " + context.packageName,
                    )
                    ProfileStatus.record(context, false)
                    return
                }
            }
            Log.d("ProfileInstaller", "Installing profile for " + context.packageName)
            val magic = ProfileFormat.MAGIC
            val profileFile = File(File("/data/misc/profiles/cur/0", packageName), "primary.prof")
            var writer = ProfileWriter(h2assets, executor, callback, apkName, profileFile)
            // A null desiredVersion ends the run with result 3 and the SDK level. Otherwise this
            // same value is later handed to readMeta.
            val desiredVersion = writer.desiredVersion as ByteArray?
            if (desiredVersion == null) {
                writer.result(3, Build.VERSION.SDK_INT)
                ProfileStatus.record(context, false)
                return
            }
            // The target must be writable. An existing file that cannot be written, or a new one
            // whose creation throws, ends the run with result 4.
            if (profileFile.exists()) {
                if (!profileFile.canWrite()) {
                    writer.result(4, null)
                    ProfileStatus.record(context, false)
                    return
                }
            } else {
                try {
                    profileFile.createNewFile()
                } catch (e: IOException) {
                    writer.result(4, null)
                    ProfileStatus.record(context, false)
                    return
                }
            }
            // The transcode and copy stages check this flag before they do any work.
            writer.deviceSupportsAot = true

            // Read the baseline profile from the APK assets.
            val stream: FileInputStream? = try {
                // A missing asset reports 6 and any other I/O failure reports 7. In those cases,
                // and when openAsset returns null, the reading stage is skipped and writer.profile
                // keeps its prior value.
                writer.openAsset(h2assets, "dexopt/baseline.prof")
            } catch (e: FileNotFoundException) {
                callback.onEvent(6, e)
                null
            } catch (e: IOException) {
                callback.onEvent(7, e)
                null
            }
            if (stream != null) {
                val entries: Array<ProfileEntry>? = try {
                    // The first 4 bytes must equal ProfileFormat.MAGIC, and the next 4 go to
                    // readProfile as the version. A wrong header becomes an IllegalStateException,
                    // reported as event 8.
                    if (!Arrays.equals(magic, StreamUtils.readBytes(stream, 4))) {
                        throw IllegalStateException("Invalid magic")
                    }
                    ProfileFormat.readProfile(stream, StreamUtils.readBytes(stream, 4), writer.apkName as String)
                } catch (e: IOException) {
                    callback.onEvent(7, e)
                    null
                } catch (e: IllegalStateException) {
                    callback.onEvent(8, e)
                    null
                } finally {
                    // The stream is closed in finally whether parsing succeeded or not. A failed
                    // close only reports 7 and does not discard the entries already read.
                    try {
                        stream.close()
                    } catch (e: IOException) {
                        callback.onEvent(7, e)
                    }
                }
                // entries is null after any failure, which clears writer.profile so that the
                // metadata and transcode stages do nothing.
                writer.profile = entries
            }

            // Merge the profile metadata on the API levels that need it.
            @Suppress("UNCHECKED_CAST")
            val profile = writer.profile as Array<ProfileEntry>?
            if (profile != null) {
                val sdk = Build.VERSION.SDK_INT
                // Metadata is merged only on SDK 24, 25 and 31 through 34. For example, SDK 33
                // merges and SDK 30 goes straight to transcoding.
                if (sdk <= 34 && (sdk == 24 || sdk == 25 || sdk in 31..34)) {
                    val metaWriter: ProfileWriter? = try {
                        // On success, writer.profile is replaced by readMeta's result, which
                        // merges the already-read profile using desiredVersion. The metadata
                        // header must match META_MAGIC, and its next 4 bytes are its version.
                        val metaStream = writer.openAsset(h2assets, "dexopt/baseline.profm")
                        if (metaStream != null) {
                            metaStream.use {
                                if (!Arrays.equals(ProfileFormat.META_MAGIC, StreamUtils.readBytes(it, 4))) {
                                    throw IllegalStateException("Invalid magic")
                                }
                                writer.profile = ProfileFormat.readMeta(it, StreamUtils.readBytes(it, 4), desiredVersion, profile)
                            }
                            writer
                        } else {
                            null
                        }
                    } catch (e: FileNotFoundException) {
                        // Only an IllegalStateException drops the profile. A missing .profm (event
                        // 9) or an I/O error (event 7) keeps the baseline profile, and the run
                        // continues without metadata.
                        callback.onEvent(9, e)
                        null
                    } catch (e: IOException) {
                        callback.onEvent(7, e)
                        null
                    } catch (e: IllegalStateException) {
                        writer.profile = null
                        callback.onEvent(8, e)
                        null
                    }
                    if (metaWriter != null) {
                        writer = metaWriter
                    }
                }
            }

            // Transcode the profile into the format the device expects.
            val writerCallback = writer.callback as Listener
            // Transcoding needs both a profile and a version. The output is MAGIC, then the
            // version bytes, then the body that writeProfile appends.
            @Suppress("UNCHECKED_CAST")
            val transcodeProfile = writer.profile as Array<ProfileEntry>?
            val transcodeVersion = writer.desiredVersion as ByteArray?
            if (transcodeProfile != null && transcodeVersion != null) {
                if (!writer.deviceSupportsAot) {
                    Failures.illegalState<Unit>("This device doesn't support aot. Did you call deviceSupportsAotProfile()?")
                    return
                }
                try {
                    ByteArrayOutputStream().use { output ->
                        output.write(magic)
                        output.write(transcodeVersion)
                        // When writeProfile returns false, event 5 is reported and
                        // transcodedProfile stays unset, so the copy stage writes nothing.
                        if (!ProfileFormat.writeProfile(output, transcodeVersion, transcodeProfile)) {
                            writerCallback.onEvent(5, null)
                            writer.profile = null
                        } else {
                            writer.transcodedProfile = output.toByteArray()
                        }
                    }
                } catch (e: IOException) {
                    writerCallback.onEvent(7, e)
                } catch (e: IllegalStateException) {
                    writerCallback.onEvent(8, e)
                }
                // The parsed profile is released after transcoding whether it succeeded or failed;
                // only transcodedProfile carries forward.
                writer.profile = null
            }

            // Copy the transcoded profile to its target file.
            val transcoded = writer.transcodedProfile as ByteArray?
            val written: Boolean
            // With no transcoded bytes nothing is written, and writeProfileMarker is not called.
            if (transcoded == null) {
                written = false
            } else {
                if (!writer.deviceSupportsAot) {
                    Failures.illegalState<Unit>("This device doesn't support aot. Did you call deviceSupportsAotProfile()?")
                    return
                }
                written = try {
                    ByteArrayInputStream(transcoded).use { input ->
                        FileOutputStream(writer.targetFile as File).use { output ->
                            val buffer = ByteArray(512)
                            // Copies in 512-byte chunks until read returns 0 or -1. For example,
                            // 1300 bytes go out as 512, 512 and 276.
                            while (true) {
                                val read = input.read(buffer)
                                if (read <= 0) {
                                    break
                                }
                                output.write(buffer, 0, read)
                            }
                            // Result 1 is sent after the last chunk is written but inside the use
                            // block, so before the output file is closed.
                            writer.result(1, null)
                        }
                    }
                    true
                } catch (e: FileNotFoundException) {
                    // A target that cannot be opened reports 6, and other write failures report 7.
                    // Both leave written false.
                    writer.result(6, e)
                    false
                } catch (e: IOException) {
                    writer.result(7, e)
                    false
                } finally {
                    // Both buffers are cleared in finally, whether the copy succeeded or failed.
                    writer.transcodedProfile = null
                    writer.profile = null
                }
            }
            // Only a successful copy calls writeProfileMarker with the package info and the files
            // directory.
            if (written) {
                writeProfileMarker(h2info, dataDir)
            }
            // The recorded flag is true only when the copy succeeded and skipFileOperations was
            // true. A successful run with skipFileOperations false records false.
            ProfileStatus.record(context, written && skipFileOperations)
        }

        /**
         * Throws StateCheckException carrying the message when expression is false, and returns
         * normally otherwise.
         */
        @JvmStatic
        @Throws(StateCheckException::class)
        fun checkOrFail(message: String, expression: Boolean) {
            if (!expression) {
                throw StateCheckException(message)
            }
        }

        /**
         * Null or blank input returns null.
         */
        @JvmStatic
        fun parseVersion(version: String?): SemanticVersion? {
            if (version != null && !version.isBlank()) {
                // Minor and patch are required and only the -suffix is optional. "1.2.3-beta"
                // gives 1, 2, 3, "beta"; "1.2.3" gives an empty prerelease; "1.2" does not match
                // and returns null.
                val matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(version)
                if (matcher.matches()) {
                    val majorText = matcher.group(1) ?: return null
                    // A number too large for Int still matches the pattern, but toInt then throws
                    // NumberFormatException.
                    val major = majorText.toInt()
                    val minorText = matcher.group(2) ?: return null
                    val minor = minorText.toInt()
                    val patchText = matcher.group(3) ?: return null
                    val patch = patchText.toInt()
                    val prerelease = if (matcher.group(4) != null) matcher.group(4) else ""
                    return SemanticVersion(major, minor, patch, prerelease)
                }
                return null
            }
            return null
        }

        @JvmStatic
        @Throws(XmlPullParserException::class, ParserException::class)
        fun parseMotionPhoto(xml: String): MotionPhotoInfo? {
            // The first event after the start of the document must be the x:xmpmeta start tag, or
            // the input is rejected as a malformed container.
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setInput(StringReader(xml))
            parser.next()
            if (!SourceFactory.isStartTag(parser, "x:xmpmeta")) {
                throw ParserException.malformedContainer(null, "Couldn't find xmp metadata")
            }
            var items: List<ContainerEntry> = RegularItemList.EMPTY
            // The timestamp starts as this sentinel and keeps it unless an rdf:Description
            // supplies a value.
            var presentationTimestamp = -9223372036854775807L
            // Scans until the x:xmpmeta end tag. Each matching element overwrites items, so the
            // last Description or directory seen decides the result.
            do {
                parser.next()
                if (SourceFactory.isStartTag(parser, "rdf:Description")) {
                    // The first motion photo flag that is present has to be 1.
                    var flag: String? = null
                    var flagIndex = 0
                    // Flag tags are tried in MOTION_PHOTO_TAGS order and the first one present
                    // decides. A missing flag or any value other than 1 returns null at once, even
                    // if items were already found; a non-numeric flag throws
                    // NumberFormatException.
                    while (flag == null && flagIndex < 4) {
                        flag = SourceFactory.getAttributeValue(parser, MOTION_PHOTO_TAGS[flagIndex])
                        flagIndex++
                    }
                    if (flag == null || flag.toInt() != 1) {
                        return null
                    }
                    presentationTimestamp = -9223372036854775807L
                    // Only the first timestamp tag present is used. A value of -1 maps to the
                    // sentinel, while 12345 is kept as 12345.
                    for (timestampIndex in 0 until 4) {
                        val value = SourceFactory.getAttributeValue(parser, MOTION_PHOTO_TIMESTAMP_TAGS[timestampIndex])
                            ?: continue
                        presentationTimestamp = value.toLong()
                        if (presentationTimestamp == -1L) {
                            presentationTimestamp = -9223372036854775807L
                        }
                        break
                    }
                    // items is cleared first, so a Description without an offset tag drops a list
                    // that was found earlier.
                    items = RegularItemList.EMPTY
                    for (offsetIndex in 0 until 2) {
                        val offset = SourceFactory.getAttributeValue(parser, MICRO_VIDEO_OFFSET_TAGS[offsetIndex])
                            ?: continue
                        // A found offset yields two entries: the JPEG at 0 and the MP4 with the
                        // offset value as its first field.
                        items = ItemList.of(
                            ContainerEntry(0L, 0L, "image/jpeg"),
                            ContainerEntry(offset.toLong(), 0L, "video/mp4"),
                        )
                        break
                    }
                } else if (SourceFactory.isStartTag(parser, "Container:Directory")) {
                    items = parseContainer(parser, "Container", "Item")
                } else if (SourceFactory.isStartTag(parser, "GContainer:Directory")) {
                    items = parseContainer(parser, "GContainer", "GContainerItem")
                }
            } while (!SourceFactory.isEndTag(parser, "x:xmpmeta"))
            // An empty list returns null even when a timestamp was read.
            if (items.isNotEmpty()) {
                return MotionPhotoInfo(presentationTimestamp, items)
            }
            return null
        }

        @JvmStatic
        @Throws(XmlPullParserException::class, IOException::class)
        fun parseContainer(parser: XmlPullParser, nsPrefix: String, itemPrefix: String): RegularItemList {
            val builder = ItemList.builder()
            val itemTag = "$nsPrefix:Item"
            val directoryTag = "$nsPrefix:Directory"
            do {
                parser.next()
                if (SourceFactory.isStartTag(parser, itemTag)) {
                    val mimeAttr = "$itemPrefix:Mime"
                    val semanticAttr = "$itemPrefix:Semantic"
                    val lengthAttr = "$itemPrefix:Length"
                    val paddingAttr = "$itemPrefix:Padding"
                    val mime = SourceFactory.getAttributeValue(parser, mimeAttr)
                    val semantic = SourceFactory.getAttributeValue(parser, semanticAttr)
                    val length = SourceFactory.getAttributeValue(parser, lengthAttr)
                    val padding = SourceFactory.getAttributeValue(parser, paddingAttr)
                    // An item lacking Mime or Semantic makes the whole directory an empty list,
                    // discarding items already added. Semantic is only checked for presence.
                    if (mime == null || semantic == null) {
                        return RegularItemList.EMPTY
                    }
                    // Missing Length or Padding default to 0, and non-numeric values throw
                    // NumberFormatException.
                    builder.add(
                        ContainerEntry(
                            if (length != null) length.toLong() else 0L,
                            if (padding != null) padding.toLong() else 0L,
                            mime,
                        ),
                    )
                }
            } while (!SourceFactory.isEndTag(parser, directoryTag))
            return builder.build()
        }

        @JvmStatic
        fun getClientConfig(tc: ConfigHolder): Positioner {
            // Returns the node's positioner when both the node and its positioner are non-null.
            // Otherwise it returns a new Positioner built from default PositionerOptions, so the
            // caller never gets null.
            val node = tc.node()
            if (node != null) {
                val positioner = node.positioner
                if (positioner != null) {
                    return positioner
                }
            }
            return Positioner(PositionerOptions())
        }

    }
}
