/*
 * Stand-in for the media server's browser client (the LiveKit client SDK), served by
 * stubs/line_service.py at /livekit-client.js and loaded by BrowserRtcProvider's page through
 * -Dambient.rtc.sdk. It has only what that page uses: Room, RoomEvent, connect(url, token),
 * disconnect, localParticipant (setMicrophoneEnabled, isMicrophoneEnabled,
 * audioTrackPublications, publishDtmf), remoteParticipants, startAudio and canPlaybackAudio.
 *
 * Joining and leaving are HTTP calls to the line service stand-in's /room/* endpoints, and the
 * room's other participants are polled from there, so the page's peers list and its connected /
 * closed states come from the room. Enabling the microphone takes it with getUserMedia and lists
 * it as the participant's published track, so the page's meter and recorder have it; disabling
 * mutes it, and leaving the room stops it. No audio is carried: nothing is sent into the room,
 * and no remote track is ever subscribed.
 */
(function (global) {
  'use strict';

  var RoomEvent = {
    ParticipantConnected: 'participantConnected',
    ParticipantDisconnected: 'participantDisconnected',
    ActiveSpeakersChanged: 'activeSpeakersChanged',
    Disconnected: 'disconnected',
    AudioPlaybackStatusChanged: 'audioPlaybackChanged',
    TrackSubscribed: 'trackSubscribed',
    TrackUnsubscribed: 'trackUnsubscribed'
  };

  var POLL_MS = 1000;

  function call(base, path, token, extra) {
    var url = base.replace(/\/+$/, '') + path + '?token=' + encodeURIComponent(token) + (extra || '');
    return fetch(url, {cache: 'no-store'}).then(function (r) {
      return r.json().then(function (j) { j.status = r.status; return j; });
    });
  }

  function LocalParticipant(room) {
    this._room = room;
    this.identity = '';
    this.isMicrophoneEnabled = false;
    // The microphone's publication once enabled: only the track the page reads from it.
    this.audioTrackPublications = new Map();
  }
  LocalParticipant.prototype.setMicrophoneEnabled = function (on) {
    var self = this;
    this.isMicrophoneEnabled = !!on;
    var pubs = Array.from(this.audioTrackPublications.values());
    // Muted, not dropped, so the page's meter and recorder keep the same track across a mute.
    pubs.forEach(function (pub) { pub.track.mediaStreamTrack.enabled = !!on; });
    if (!on || pubs.length) return Promise.resolve();
    return navigator.mediaDevices.getUserMedia({audio: true}).then(function (stream) {
      var track = stream.getAudioTracks()[0];
      // The room may have been left, or the microphone disabled, while the browser asked.
      if (!self._room._token) { track.stop(); return; }
      track.enabled = self.isMicrophoneEnabled;
      self.audioTrackPublications.set(track.id, {track: {mediaStreamTrack: track}});
    }, function (e) {
      self.isMicrophoneEnabled = false;
      throw e;
    });
  };
  LocalParticipant.prototype.publishDtmf = function (code, digit) {
    var r = this._room;
    if (!r._token) return Promise.reject(new Error('not connected'));
    return call(r._url, '/room/dtmf', r._token, '&digit=' + encodeURIComponent(digit)).then(function () {});
  };

  function Room(options) {
    this.options = options || {};
    this.name = '';
    this.state = 'disconnected';
    this.canPlaybackAudio = true;
    this.localParticipant = new LocalParticipant(this);
    this.remoteParticipants = new Map();
    this._handlers = {};
    this._timer = null;
    this._url = '';
    this._token = '';
  }
  Room.prototype.on = function (event, fn) {
    (this._handlers[event] = this._handlers[event] || []).push(fn);
    return this;
  };
  Room.prototype._emit = function (event) {
    var args = Array.prototype.slice.call(arguments, 1);
    (this._handlers[event] || []).forEach(function (fn) {
      try { fn.apply(null, args); } catch (e) { if (global.console) console.error(e); }
    });
  };
  // Brings remoteParticipants in line with the room's list; events only once connected, since
  // whoever is already there at connect time is not "connecting".
  Room.prototype._sync = function (peers, announce) {
    var self = this, seen = {};
    peers.forEach(function (p) {
      seen[p.identity] = true;
      if (!self.remoteParticipants.has(p.identity)) {
        var rp = {identity: p.identity, name: p.name || p.identity, isSpeaking: false};
        self.remoteParticipants.set(p.identity, rp);
        if (announce) self._emit(RoomEvent.ParticipantConnected, rp);
      }
    });
    Array.from(this.remoteParticipants.keys()).forEach(function (id) {
      if (seen[id]) return;
      var rp = self.remoteParticipants.get(id);
      self.remoteParticipants.delete(id);
      if (announce) self._emit(RoomEvent.ParticipantDisconnected, rp);
    });
  };
  Room.prototype.connect = function (url, token) {
    var self = this;
    return call(url, '/room/join', token).then(function (j) {
      if (!j.ok) throw new Error((j.error || 'join refused') + (j.detail ? ': ' + j.detail : ''));
      self._url = url; self._token = token;
      self.name = j.room || '';
      self.localParticipant.identity = j.identity || '';
      self.state = 'connected';
      self._sync(j.peers || [], false);
      self._timer = setInterval(function () { self._poll(); }, POLL_MS);
    });
  };
  Room.prototype._poll = function () {
    var self = this;
    if (!this._token) return;
    call(this._url, '/room/peers', this._token).then(function (j) {
      if (!self._token) return;
      if (j.ok) { self._sync(j.peers || [], true); return; }
      // Out of the room (the ticket expired, or the service forgot it): the server ended it.
      self._closed();
    }).catch(function () { /* the next poll tries again */ });
  };
  Room.prototype._closed = function () {
    if (this._timer) clearInterval(this._timer);
    this._timer = null; this._token = '';
    this.state = 'disconnected';
    this.remoteParticipants.clear();
    var local = this.localParticipant;
    local.audioTrackPublications.forEach(function (pub) { pub.track.mediaStreamTrack.stop(); });
    local.audioTrackPublications.clear();
    local.isMicrophoneEnabled = false;
    this._emit(RoomEvent.Disconnected);
  };
  Room.prototype.disconnect = function () {
    var self = this, token = this._token;
    if (!token) return Promise.resolve();
    return call(this._url, '/room/leave', token).catch(function () {}).then(function () { self._closed(); });
  };
  Room.prototype.startAudio = function () {
    this.canPlaybackAudio = true;
    return Promise.resolve();
  };

  global.LivekitClient = {Room: Room, RoomEvent: RoomEvent, version: 'stand-in'};
})(typeof window !== 'undefined' ? window : globalThis);
