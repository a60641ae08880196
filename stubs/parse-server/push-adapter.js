// Stand-in for the push service (GCM), which can't be had here: parse-server hands it each push
// with the installations it goes to, and it writes them as a JSON file to the folder
// PARSE_PUSH_DIR, where tests read it.
const fs = require('fs');
const path = require('path');

const pushDir = process.env.PARSE_PUSH_DIR || path.join(process.cwd(), 'push');

module.exports = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations) {
    fs.mkdirSync(pushDir, { recursive: true });
    const sent = installations.map((installation) => ({
      userID: installation.userID,
      deviceToken: installation.deviceToken,
    }));
    const file = path.join(pushDir, `${Date.now()}-${Math.random().toString(36).slice(2)}.json`);
    fs.writeFileSync(file, JSON.stringify({ data: body.data, installations: sent }));
    return Promise.resolve(sent.map((installation) => ({ transmitted: true, device: installation })));
  },
};
