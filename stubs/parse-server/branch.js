// Stand-in for Branch's link service, which can't be had here. The app's Branch SDK is pointed at
// it (Branch.setAPIUrl, which takes only https). It opens sessions for the SDK and makes each link
// from the parameters it is sent: the link carries them in its query string and answers them back.
const crypto = require('crypto');
const express = require('express');

module.exports = function branchService(baseUrl) {
  const router = express.Router();
  router.use(express.json({ type: () => true }));

  const session = (req, res) => {
    const id = crypto.randomUUID();
    res.json({
      session_id: id,
      identity_id: id,
      device_fingerprint_id: id,
      randomized_device_token: id,
      randomized_bundle_token: id,
      link: `${baseUrl}link?identity=${id}`,
      data: '{}',
    });
  };
  router.post('/v1/install', session);
  router.post('/v1/open', session);

  router.post('/v1/url', (req, res) => {
    let data = req.body.data || {};
    if (typeof data === 'string') {
      data = JSON.parse(data);
    }
    const params = new URLSearchParams();
    for (const [key, value] of Object.entries(data)) {
      if (typeof value === 'string' && !key.startsWith('~') && !key.startsWith('$')) {
        params.append(key, value);
      }
    }
    res.json({ url: `${baseUrl}link?${params}` });
  });

  router.get('/link', (req, res) => res.json(req.query));

  // The SDK's other reports (closing a session, events) are taken and dropped.
  router.post('*path', (req, res) => res.json({}));
  return router;
};
